/*
 * Local home creating OrganismLocal objects, looked up by OrganismUtil.getLocalHome under
 * JNDI_NAME.
 */
package de.norvatro.mips.evbevo;

import javax.ejb.CreateException;

public interface OrganismLocalHome
  extends javax.ejb.EJBLocalHome
{
  static final String COMP_NAME = "java:comp/env/ejb/OrganismLocal";
  static final String JNDI_NAME = "OrganismLocal";

  OrganismLocal create()
    throws CreateException;
} // OrganismLocalHome

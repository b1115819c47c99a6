/*
 * Local home creating ProteinLocal objects; JNDI_NAME and COMP_NAME give its lookup names.
 */
package de.norvatro.mips.evbevo;

import javax.ejb.CreateException;

public interface ProteinLocalHome
  extends javax.ejb.EJBLocalHome
{
  static final String COMP_NAME = "java:comp/env/ejb/ProteinLocal";
  static final String JNDI_NAME = "ProteinLocal";

  ProteinLocal create()
    throws CreateException;
} // ProteinLocalHome

/*
 * Remote home creating Protein objects; JNDI_NAME and COMP_NAME hold its global and
 * component-environment lookup names.
 */
package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProteinHome
  extends EJBHome
{
  static final String COMP_NAME = "java:comp/env/ejb/Protein";
  static final String JNDI_NAME = "Protein";

  Protein create()
    throws CreateException, RemoteException;
} // ProteinHome

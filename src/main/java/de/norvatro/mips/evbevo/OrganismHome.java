/*
 * Remote home creating Organism objects; OrganismUtil.getHome finds it under JNDI_NAME, and
 * COMP_NAME is the component-environment entry.
 */
package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrganismHome
  extends EJBHome
{
  static final String COMP_NAME = "java:comp/env/ejb/Organism";
  static final String JNDI_NAME = "Organism";

  Organism create()
    throws CreateException, RemoteException;
} // OrganismHome

/*
 * Remote home that creates Hitfile objects; HitfileUtil.getHome looks it up by JNDI_NAME, and
 * COMP_NAME is the component-environment name.
 */
package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface HitfileHome extends javax.ejb.EJBHome
{
    static final String COMP_NAME="java:comp/env/ejb/Hitfile";
    static final String JNDI_NAME="Hitfile";
    Hitfile create() throws CreateException, RemoteException;
}

/*
 * Remote factory for Sequence; SequenceUtil.getHome() looks it up under JNDI_NAME and caches it.
 */
package de.norvatro.mips.evbevo;

/**
 * Home interface for Sequence.
 */
public interface SequenceHome extends javax.ejb.EJBHome {
    public static final String COMP_NAME="java:comp/env/ejb/Sequence";
    public static final String JNDI_NAME="Sequence";
    
    Sequence create()
    throws javax.ejb.CreateException,java.rmi.RemoteException;
}

/*
 * Remote factory for SeqFinder; SeqFinderUtil finds it under JNDI_NAME and callers obtain beans
 * through create().
 */
package de.norvatro.mips.evbevo;

public interface SeqFinderHome extends javax.ejb.EJBHome {
    public static final String COMP_NAME="java:comp/env/ejb/SeqFinder";
    public static final String JNDI_NAME="SeqFinder";
    
    SeqFinder create()
    throws javax.ejb.CreateException,java.rmi.RemoteException;
    
    
}

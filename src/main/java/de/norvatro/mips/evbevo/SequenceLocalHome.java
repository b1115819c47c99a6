/*
 * Local factory for SequenceLocal; SequenceUtil.getLocalHome() finds it under JNDI_NAME and caches
 * it without narrowing.
 */
package de.norvatro.mips.evbevo;

/**
 * Local home interface for Sequence.
 */
public interface SequenceLocalHome extends javax.ejb.EJBLocalHome {
    public static final String COMP_NAME="java:comp/env/ejb/SequenceLocal";
    public static final String JNDI_NAME="SequenceLocal";
    
    SequenceLocal create()
    throws javax.ejb.CreateException;
}

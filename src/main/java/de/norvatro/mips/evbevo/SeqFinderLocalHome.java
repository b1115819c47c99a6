package de.norvatro.mips.evbevo;

public interface SeqFinderLocalHome extends javax.ejb.EJBLocalHome {
    // Constants that define JNDI names of Session and Entity EJBs.
    // These can be used by clients and other EJBs to locate the EJB homes.
    public static final String COMP_NAME="java:comp/env/ejb/SeqFinderLocal";
    /**
     * This must match the name SeqFinderUtil.getLocalHome looks up.
     */
    public static final String JNDI_NAME="SeqFinderLocal";
    
    SeqFinderLocal create()
    throws javax.ejb.CreateException;
}

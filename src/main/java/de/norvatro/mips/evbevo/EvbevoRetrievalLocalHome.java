package de.norvatro.mips.evbevo;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * LocalHome interface for EvbevoRetrieval.
 */
public interface EvbevoRetrievalLocalHome extends EJBLocalHome {
    /**
     * Name which is registered in deployment descriptor.
     */
    public static final String COMP_NAME="java:comp/env/ejb/EvbevoRetrievalLocal";

    /**
     * JNDI name that the bean is deployed.
     */
    public static final String JNDI_NAME="EvbevoRetrievalLocal";

    /**
     * Default create method
     * @throws CreateException on error
     * @return EvbevoRetrievalLocal
     */
    public EvbevoRetrievalLocal create()
        throws CreateException;

}

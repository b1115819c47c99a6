package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for EvbevoRetrieval.
 */
public interface EvbevoRetrievalHome extends EJBHome {
    /**
     * Name which is registered in deployment descriptor.
     */
    public static final String COMP_NAME="java:comp/env/ejb/EvbevoRetrieval";

    /**
     * JNDI name that the bean is deployed.
     */
    public static final String JNDI_NAME="EvbevoRetrieval";

    /**
     * Default create method
     * @throws CreateException on error
     * @throws RemoteException on error
     * @return EvbevoRetrieval
     */
    public EvbevoRetrieval create()
        throws CreateException, RemoteException;

}

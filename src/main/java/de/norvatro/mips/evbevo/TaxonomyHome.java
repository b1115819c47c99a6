/*
 * Remote EJB home for the Taxonomy bean: it names the bean's JNDI and component-environment
 * entries and creates remote Taxonomy instances.
 */
package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TaxonomyHome
    extends
        EJBHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/Taxonomy";

    public static final String JNDI_NAME = "Taxonomy";

    public Taxonomy create() throws CreateException, RemoteException;
}

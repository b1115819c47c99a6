/*
 * Local EJB home for the Taxonomy bean, giving its local JNDI and component-environment names and
 * a create() that returns TaxonomyLocal.
 */
package de.norvatro.mips.evbevo;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TaxonomyLocalHome
    extends
        EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/TaxonomyLocal";

    public static final String JNDI_NAME = "TaxonomyLocal";

    public TaxonomyLocal create() throws CreateException;

}

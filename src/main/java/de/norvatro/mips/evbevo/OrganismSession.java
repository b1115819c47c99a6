package de.norvatro.mips.evbevo;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete stateless session bean of OrganismBean; the container callbacks have nothing to do.
 */
public class OrganismSession extends OrganismBean implements SessionBean {

    /**
     * The context is not kept and this class has no fields, so passivation and removal have
     * nothing to save or free.
     */
    public void ejbCreate() throws CreateException {
    }

    public void setSessionContext(SessionContext ctx) {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}

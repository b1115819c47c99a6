/*
 * Local home creating HitfileLocal objects, found by HitfileUtil.getLocalHome under JNDI_NAME.
 */
package de.norvatro.mips.evbevo;

import javax.ejb.CreateException;

public interface HitfileLocalHome extends javax.ejb.EJBLocalHome
{
    static final String COMP_NAME = "java:comp/env/ejb/HitfileLocal";
    static final String JNDI_NAME="HitfileLocal";
    HitfileLocal create() throws CreateException;
}

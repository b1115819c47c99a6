/*
 * Remote client view of the hit queries served by HitfileBean, so every method declares
 * RemoteException. The getHits forms return text made by EvbevoHitfile.hits2string, and the
 * submatrix forms return a Map.
 */
package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * Defines methods to retrieve contents of the hitfiles in the database.
 */
public interface Hitfile
    extends javax.ejb.EJBObject
{
    
    public abstract String getHits(int sequence_id, int min_optscore) throws RemoteException;
    /**
     * Set-based filter form; getHitsByString takes the same filters as strings.
     */
    public abstract String getHits(int sequence_id, int min_optscore,
                                   Set organisms, Set sequences,
                                   int max_number_hits)
        throws RemoteException;
    public abstract String getHitsByString(int sequence_id, int min_optscore,
                                           String organisms, String sequences,
                                           int max_number_hits)
        throws RemoteException;
    /**
     * Submatrix over the given sequences, limited by min_optscore and max_number_hits.
     */
    public abstract Map getSubmatrix(Set sequences, int min_optscore,
                                     int max_number_hits) throws RemoteException;
    public abstract Map getSubmatrixBySeqString(String sequences,
                                                int min_optscore,
                                                int max_number_hits)
        throws RemoteException;
}

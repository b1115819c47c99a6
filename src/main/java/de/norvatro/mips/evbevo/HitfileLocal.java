/*
 * In-JVM view of the same five hit queries as the remote Hitfile interface, without
 * RemoteException; results come back as the bean returns them rather than through RMI.
 */
package de.norvatro.mips.evbevo;

import java.util.Map;
import java.util.Set;

/**
 * Defines methods to retrieve contents of the hitfiles in the database.
 */
public interface HitfileLocal
    extends javax.ejb.EJBLocalObject
{
    
    public abstract String getHits(int sequence_id, int min_optscore);
    /**
     * Filters given as Sets, where getHitsByString takes them as strings; max_number_hits caps the
     * result.
     */
    public abstract String getHits(int sequence_id, int min_optscore,
                                   Set organisms, Set sequences,
                                   int max_number_hits);
    public abstract String getHitsByString(int sequence_id, int min_optscore,
                                           String organisms, String sequences,
                                           int max_number_hits);
    public abstract Map getSubmatrix(Set sequences, int min_optscore,
                                     int max_number_hits);
    public abstract Map getSubmatrixBySeqString(String sequences,
                                                int min_optscore,
                                                int max_number_hits);
}

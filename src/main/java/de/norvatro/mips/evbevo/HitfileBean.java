package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.EvbevoHitfile;

import java.util.Map;
import java.util.Set;

import javax.ejb.SessionBean;

/**
 * Session bean implementation of the hitfile methods; the work is
 * delegated to the shared EvbevoHitfile instance.
 */
public abstract class HitfileBean
    implements SessionBean
{
    private EvbevoHitfile hitfile;
    
    /**
     * The work is delegated to the shared EvbevoHitfile instance, so no per-bean state is kept
     * beyond this reference.
     */
    public HitfileBean()
    {
        super();
        hitfile = EvbevoHitfile.getInstance();
    }
    
    public String getHits(int sequence_id, int min_optscore)
    {
        // The raw hits are turned into a string by the same instance, which is also given the
        // query sequence id.
        return hitfile.hits2string(sequence_id, hitfile.getHits(sequence_id, min_optscore));
    }
    
    /**
     * Restricts the hits to the given organism and sequence sets and to at most max_number_hits
     * before formatting.
     */
    public String getHits(int sequence_id, int min_optscore,
                          Set organisms, Set sequences, int max_number_hits)
    {
        return hitfile.hits2string(sequence_id,
                                   hitfile.getHits(sequence_id,
                                                   min_optscore,
                                                   organisms,
                                                   sequences,
                                                   max_number_hits));
    } // getHits()
    
    /**
     * String variant of the filtered lookup; parsing of the organism and sequence strings is left
     * to EvbevoHitfile.
     */
    public String getHitsByString(int sequence_id, int min_optscore,
                                  String organisms, String sequences,
                                  int max_number_hits)
    {
        return hitfile.hits2string(sequence_id,
                                   hitfile.getHitsByString(sequence_id,
                                                           min_optscore,
                                                           organisms,
                                                           sequences,
                                                           max_number_hits));
    } // getHitsByString()
    
    /**
     * The map is returned as produced by EvbevoHitfile, without formatting.
     */
    public Map getSubmatrix(Set sequences, int min_optscore, int max_number_hits)
    {
        return hitfile.getSubmatrix(sequences, min_optscore, max_number_hits);
    }
    
    /**
     * Like getSubmatrix, but the sequences are passed as one string.
     */
    public Map getSubmatrixBySeqString(String sequences, int min_optscore, int max_number_hits)
    {
        return hitfile.getSubmatrixBySeqString(sequences, min_optscore, max_number_hits);
    }
    
}

/*
 * Each method optionally logs its arguments, then forwards to the EvbevoSeqFinder held by the
 * bean. Every XML call passes the fixed value 6 in third position after its own arguments,
 * followed by either null or a Set of Integer organism ids parsed from a comma-separated string.
 * Sequence text is passed through cleanSequence on a DbSequence fetched per call; fulltext, ids
 * and paging values go through as given.
 */
package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.DbSequence;
import de.norvatro.mips.evbevo.lib.EvbevoSeqFinder;

import java.util.HashSet;
import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Session bean that delegates every search to the shared EvbevoSeqFinder instance. Sequence inputs
 * go through DbSequence.cleanSequence first; fulltext inputs are passed on unchanged.
 */
public abstract class SeqFinderBean implements javax.ejb.SessionBean {
    
    /**
     * Fetched once when the bean instance is constructed; every method below calls through this
     * reference.
     */
    private EvbevoSeqFinder      seqfinder = EvbevoSeqFinder.getInstance();
    private static final Logger          log = Logger.getLogger("EvbevoRetrieval");
    /**
     * Guards every log call below; when true, each method logs its arguments at error level before
     * delegating.
     */
    private static boolean               debug = false;
    
    public String findSequence (String sequence)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder findSequence(" + sequence + ")");
        }
        
        DbSequence dbsequence = DbSequence.getInstance();
        
        // The finder receives the output of cleanSequence, not the raw argument, and this
        // plain-text search passes no organism filter or extra values.
        return seqfinder.findSequence(dbsequence.cleanSequence(sequence));
    }
    
    public String findSequenceXML (String sequence, boolean p_alignments)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder findSequenceXML(" + sequence + ")");
        }
        
        DbSequence dbsequence = DbSequence.getInstance();
        
        // Passes null where findSequenceByOrganismListXML passes its organism Set; the other
        // arguments are the same in both calls.
        return seqfinder.findSequenceXML(dbsequence.cleanSequence(sequence),
                                         p_alignments,
                                         6,
                                         null);
    }
    
    public String findSequenceByOrganismListXML (String sequence,
                                                 boolean p_alignments,
                                                 String organismlist)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder findSequenceByOrganismListXML(" + sequence + "," + organismlist + ")");
        }
        
        DbSequence dbsequence = DbSequence.getInstance();
        // The set is built before the search, so a malformed list throws NumberFormatException
        // here and the finder is never called.
        Set organisms = build_organisms_set(organismlist);
        
        return seqfinder.findSequenceXML(dbsequence.cleanSequence(sequence),
                                         p_alignments,
                                         6,
                                         organisms);
    }
    
    public String findFulltext (String fulltextline)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder findFulltext(" + fulltextline + ")");
        }
        
        return seqfinder.findFulltext(fulltextline);
    }
    
    public String findFulltextXML (String fulltextline, int startindex, int maxresults)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder findFulltextXML(" + fulltextline + ")");
        }
        
        // startindex and maxresults are forwarded unchecked; this class applies no bounds to them.
        return seqfinder.findFulltextXML(fulltextline,
                                         startindex,
                                         maxresults,
                                         6,
                                         null);
    }
    
    public String findFulltextByOrganismListXML (String fulltextline,
                                                 int startindex,
                                                 int maxresults,
                                                 String organismlist)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder findFulltextByOrganismListXML(" + fulltextline + "," + organismlist + ")");
        }
        
        Set organisms = build_organisms_set(organismlist);
        return seqfinder.findFulltextXML(fulltextline,
                                         startindex,
                                         maxresults,
                                         6,
                                         organisms);
    }
    
    public String getEntryXML (int seqid)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder getEntryXML(" + seqid + ")");
        }
        
        // Ids are passed straight through without cleaning; like the unfiltered XML searches, this
        // call passes 6 and null.
        return seqfinder.getEntryXML(seqid,
                                     6,             
                                     null);
    }
    
    public String alignEntriesXML (int query_seqid, int hit_seqid)
    {
        if (debug) {
            log.error("EVBEVO SeqFinder alignEntriesXML(" + query_seqid + "," + hit_seqid + ")");
        }
        
        return seqfinder.alignEntriesXML(query_seqid,
                                         hit_seqid,
                                         6,             
                                         null);
    }
    
    // parses a comma separated list of organism ids
    private Set build_organisms_set(String organismlist)
    {
        // Example: "3, 7" splits into "3" and " 7", and parseInt rejects " 7" because of the
        // space, so entries must have no whitespace. A null list throws NullPointerException on
        // split, and an empty string yields one empty part that parseInt rejects.
        String[] Sorganisms = organismlist.split(",");

        Set organisms = new HashSet ();
        
        for (int i=0; i<Sorganisms.length; i++) {
            // The parsed int is autoboxed to Integer; duplicate ids collapse into one set entry,
            // and input order is not kept.
            organisms.add(Integer.parseInt(Sorganisms[i]));
        }
        return organisms;
    }
}

/*
 * In-process view with the same eight operations as SeqFinder, declared without RemoteException;
 * SeqFinderLocalHome.create returns it.
 */
package de.norvatro.mips.evbevo;

public interface SeqFinderLocal extends javax.ejb.EJBLocalObject {
    
    String findSequence(String sequence);
    String findSequenceXML(String sequence, boolean p_alignments);
    /**
     * organismlist uses the comma-separated integer format that SeqFinderBean parses, with no
     * spaces between ids.
     */
    String findSequenceByOrganismListXML (String sequence,
                                          boolean p_alignments,
                                          String organismlist);
    String findFulltext(String fulltext);
    String findFulltextXML(String fulltext, int startindex, int maxresults);
    String findFulltextByOrganismListXML (String fulltextline,
                                          int startindex,
                                          int maxresults,
                                          String organismlist);
    String getEntryXML(int seqid);
    
    String alignEntriesXML(int query_seqid, int hit_seqid);
}

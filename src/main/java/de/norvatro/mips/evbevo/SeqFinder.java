/*
 * Remote EJB view of the search service, and every call can throw RemoteException. Each method
 * matches a public method of SeqFinderBean by name and parameters. Sequence searches take raw
 * sequence text, fulltext searches take a query line plus paging values, and entries are addressed
 * by int sequence id.
 */
package de.norvatro.mips.evbevo;

public interface SeqFinder extends javax.ejb.EJBObject {
    
    
    String findSequence (String sequence)
    throws java.rmi.RemoteException;
    
    
    
    
    String findSequenceXML ( String sequence,
                             boolean p_alignments)
    throws java.rmi.RemoteException;
    
    
    
    
    /**
     * The bean splits organismlist on commas and parses each part with Integer.parseInt, so a
     * non-numeric part makes the call fail.
     */
    String findSequenceByOrganismListXML ( String sequence,
                                          boolean p_alignments,
                                          String organismlist)
    throws java.rmi.RemoteException;
    
    
    
    String findFulltext (String fulltextline)
    throws java.rmi.RemoteException;
    
    
    
    
    String findFulltextXML (String fulltextline, int startindex, int maxresults)
    throws java.rmi.RemoteException;
    
    
    
    
    
    /**
     * organismlist must be a comma separated list of integer ids.
     */
    String findFulltextByOrganismListXML (String fulltextline, int startindex, int maxresults, String organismlist)
    throws java.rmi.RemoteException;
    
    
    
    
    
    String getEntryXML (int seqid)
    throws java.rmi.RemoteException;
    
    
    
    
    
    String alignEntriesXML (int query_seqid, int hit_seqid)
    throws java.rmi.RemoteException;
    
    
    
    
    
}

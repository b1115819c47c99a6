package de.norvatro.mips.evbevo;

/**
 * Remote interface for EVBEVO retrieval. Lookups return an int sequence id, and hit queries return
 * a String.
 */
public interface EvbevoRetrieval extends javax.ejb.EJBObject {
    
    /**
     * Return the database ID of a given query sequence
     */
    int getSeqidByMD5 (String md5) throws java.rmi.RemoteException;
    /**
     * The CRC64 checksum is passed as a String.
     */
    int getSeqidByCRC64 (String crc64) throws java.rmi.RemoteException;
    int getSeqidBySequence (String sequence) throws java.rmi.RemoteException;
    /**
     * organismId narrows the title lookup to one organism.
     */
    int getSeqidByTitle (String title, int organismId) throws java.rmi.RemoteException;
    
    String getRawHits(int seqID) throws java.rmi.RemoteException;
    /**
     * min_optscore is the lowest opt score of the hits returned.
     */
    String getRawHitsByScore(int seqID, int min_optscore)
    throws java.rmi.RemoteException;
    
    
    // --------------------------------------------------------------------------------------------
    
    String getHitsByCollectionType (String STitle, int maxhits, int sequence_id, int optscore,
                                    boolean quicksearch, String collections, int valid, double o_maxeval,
                                    boolean o_sequences, boolean o_alignments)
    throws java.rmi.RemoteException;
    
    /**
     * The taxTree variant is the only hit query that also takes an excluded node, taxex.
     */
    String getHitsByTaxTree (String STitle, int maxhits, int sequence_id, int optscore,
                             boolean quicksearch, int taxin, int taxex, int valid, double o_maxeval,
                             boolean o_sequences, boolean o_alignments)
    throws java.rmi.RemoteException;
    
    /**
     * organismlist is a String of comma separated organism ids.
     */
    String getHitsByOrganismList (String STitle, int maxhits, int sequence_id, int optscore,
                                  boolean quicksearch, String organismlist, int valid, double o_maxeval,
                                  boolean o_sequences, boolean o_alignments)
    throws java.rmi.RemoteException;
    
    String getAllHits (String STitle, int maxhits, int sequence_id, int optscore,
                       boolean quicksearch, int valid, double o_maxeval,
                       boolean o_sequences, boolean o_alignments)
    throws java.rmi.RemoteException;
    
    /**
     * The query is the protein with this title in the given organism; maxeval is a String.
     */
    String getHitsByTaxTreeGenRE (String STitle, String protein, int organism,
                                  int taxin, int taxex, int maxhits,
                                  String maxeval)
    throws java.rmi.RemoteException;
    
    /**
     * This variant takes an organism list instead of the taxonomy nodes of the taxTree GenRE query.
     */
    String getHitsByOrganismListGenRE (String STitle, String protein, int organism,
                                       String organismlist, int maxhits,
                                       String maxeval)
    throws java.rmi.RemoteException;
    
    /**
     * It starts from a sequence id rather than a protein title, and searches a named searchspace.
     */
    String getHitsSimpleGenRE(int sequence_id, String searchspace, int maxhits, String maxeval, boolean p_alignments)
    throws java.rmi.RemoteException;
}

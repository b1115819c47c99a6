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
     * score is an int threshold, unlike the double minScore used by the hit queries below.
     */
    String getRawHitsByScore(int seqID, int score)
    throws java.rmi.RemoteException;
    
    
    // --------------------------------------------------------------------------------------------
    
    String getHitsByCollectionType (String sequence, int startIndex, int maxResults, int maxAlignments,
                                    boolean renew, String collectionTypeList, int minLength, double minScore,
                                    boolean scaledScores, boolean identityScores)
    throws java.rmi.RemoteException;
    
    /**
     * The taxTree variant is the only hit query that also takes maxLength.
     */
    String getHitsByTaxTree (String sequence, int startIndex, int maxResults, int maxAlignments,
                             boolean renew, int taxTreeId, int minLength, int maxLength, double minScore,
                             boolean scaledScores, boolean identityScores)
    throws java.rmi.RemoteException;
    
    /**
     * organismList is a String of organism ids.
     */
    String getHitsByOrganismList (String sequence, int startIndex, int maxResults, int maxAlignments,
                                  boolean renew, String organismList, int minLength, double minScore,
                                  boolean scaledScores, boolean identityScores)
    throws java.rmi.RemoteException;
    
    String getAllHits (String sequence, int startIndex, int maxResults, int maxAlignments,
                       boolean renew, int minLength, double minScore,
                       boolean scaledScores, boolean identityScores)
    throws java.rmi.RemoteException;
    
    /**
     * regExpList and options are Strings passed through to the implementation.
     */
    String getHitsByTaxTreeGenRE (String sequence, String regExpList, int minLength,
                                  int taxTreeId, int startIndex, int maxResults,
                                  String options)
    throws java.rmi.RemoteException;
    
    /**
     * This variant takes no startIndex, unlike the taxTree GenRE query.
     */
    String getHitsByOrganismListGenRE (String sequence, String regExpList, int minLength,
                                       String organismlist, int maxResults,
                                       String options)
    throws java.rmi.RemoteException;
    
    /**
     * It starts from a seqid rather than a sequence, and takes an identity flag.
     */
    String getHitsSimpleGenRE(int seqid, String regExpList, int minLength, String options, boolean identity)
    throws java.rmi.RemoteException;
}

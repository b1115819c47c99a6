/*
 * Declares the in-process view of the retrieval bean. Each method matches a public method of
 * EvbevoRetrievalBean in name, parameters and return type. None declares RemoteException, so
 * callers receive the bean's 0 or "" results directly.
 */
package de.norvatro.mips.evbevo;

import javax.ejb.EJBLocalObject;

/**
 * Local interface for EvbevoRetrieval.
 */
public interface EvbevoRetrievalLocal extends EJBLocalObject {
   /**
    * Local view of EvbevoRetrievalBean.
    */
   public int getSeqidByMD5(String md5);

   public int getSeqidByCRC64(String crc64);

   public int getSeqidBySequence(String sequence);

    public int getSeqidByTitle(String title,int  org);

    public String getRawHits(int sequence_id);

   public String getRawHitsByScore(int sequence_id, int min_optscore);

    /**
     * collections is a comma-separated list of integers that the bean parses; a malformed list
     * yields "".
     */
    public String getHitsByCollectionType(String STitle,int maxhits, int sequence_id, int optscore, boolean quicksearch, String collections, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments);

    public String getHitsByTaxTree(String STitle,int maxhits, int sequence_id, int optscore, boolean quicksearch,int taxin, int taxex, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments);

    public String getHitsByOrganismList(String STitle,int maxhits, int sequence_id, int optscore, boolean quicksearch, String organismlist, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments);

    public String getAllHits(String STitle,int maxhits, int sequence_id, int optscore, boolean quicksearch, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments);

    public String getHitsByTaxTreeGenRE(String STitle,String protein, int organism, int taxin, int taxex,int maxhits, String maxeval);

    public String getHitsByOrganismListGenRE(String STitle,String protein, int organism, String organismlist,  int maxhits, String maxeval);

    /**
     * searchspace must exactly match one of the names the bean recognises; any other name searches
     * all hits.
     */
    public String getHitsSimpleGenRE(int sequence_id, String searchspace, int maxhits, String maxeval, boolean p_alignments);

}

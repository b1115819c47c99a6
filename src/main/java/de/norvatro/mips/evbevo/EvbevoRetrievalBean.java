/*
 * Answers sequence and homology lookups by delegating to DbSequence, DbProtein, EvbevoHitfile and
 * EvbevoHomologs. The seqid methods turn an MD5, CRC64, raw sequence or protein title into an
 * integer sequence id. The hit methods take such an id and return hit text, either from
 * EvbevoHitfile or from a fresh EvbevoHomologs built for that id. The GenRE methods chain the two
 * steps or fix most search options, turning string arguments such as an E-value or a search space
 * name into the values the homolog search takes. No instance state is kept between calls; only the
 * static logger and debug flag are shared.
 */
package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.DbProtein;
import de.norvatro.mips.evbevo.lib.DbSequence;
import de.norvatro.mips.evbevo.lib.EvbevoHitfile;
import de.norvatro.mips.evbevo.lib.EvbevoHomologs;

import javax.ejb.SessionBean;

import org.jboss.logging.Logger;

/**
 * Session bean exposing EVBEVO lookups; every public method catches its own exceptions, so callers
 * get 0 or "" instead of an error and must treat those as "not found or failed".
 */
public abstract class EvbevoRetrievalBean implements SessionBean {

    /**
     * Sets up nothing; each method obtains its helpers per call, so instances hold no state.
     */
    public EvbevoRetrievalBean() {
    }

    public int getSeqidByMD5(String md5)
    {
        int sequence_id=0;
        DbSequence dbsequence = DbSequence.getInstance();
        try{
            sequence_id=dbsequence.getSeqIdByMD5(md5);
        }catch(Exception e){
            // Resets to 0 because the assignment may not have run. The exception is dropped
            // without logging, unlike in the hit methods below.
            sequence_id=0;
        }
        return sequence_id;
    }

    public int getSeqidByCRC64(String crc64)
    {
        int sequence_id=0;
        DbSequence dbsequence = DbSequence.getInstance();
        try{
            sequence_id=dbsequence.getSeqIdByCRC64(crc64);
        }catch(Exception e){
            sequence_id=0;
        }
        return sequence_id;
    }

    public int getSeqidBySequence(String sequence)
    {
        int sequence_id=0;
        DbSequence dbsequence = DbSequence.getInstance();
        try{
            // The lookup uses the result of cleanSequence, not the raw input string; an exception
            // from either call gives 0.
            sequence_id=dbsequence.getSeqidBySequence(dbsequence.cleanSequence(sequence));
        }catch(Exception e){
            sequence_id=0;
        }
        return sequence_id;
    }

    /**
     * Resolves a protein title within organism org; failure yields 0, which the GenRE methods
     * below pass on unchanged to EvbevoHomologs.
     */
    public int getSeqidByTitle(String title, int org)
    {
        int sequence_id=0;
        DbProtein dbprotein = DbProtein.getInstance();
        try{
            sequence_id=dbprotein.getSeqId(title, org);
        }catch(Exception e){
            sequence_id=0;
        }
        return sequence_id;
    }

    public String getRawHits(int sequence_id)
    {
        EvbevoHitfile hitfile=EvbevoHitfile.getInstance();
        String result="";
        // Entry trace, written only while the static debug flag is true.
        if(debug) log.error("EVBEVO getRawHits("+sequence_id+")");
        try{
            // Passes 0 as the minimum score where getRawHitsByScore passes min_optscore; otherwise
            // the two methods are the same, and hits2string receives the id again alongside the
            // hit list.
            result=hitfile.hits2string(sequence_id,hitfile.getHits(sequence_id,0));
        }catch(Exception e){
            // Logs the arguments and the exception message only; the stack trace is dropped and ""
            // is returned.
            log.error("Error in EVBEVO getRawHits("+sequence_id+"): " + e.getMessage());
        }
        return result;
    }

    public String getRawHitsByScore(int sequence_id, int min_optscore)
    {
        EvbevoHitfile hitfile=EvbevoHitfile.getInstance();
        if(debug) log.error("EVBEVO getRawHitsByScore("+sequence_id+","+min_optscore+")");
        String result="";
        try{
            result=hitfile.hits2string(sequence_id,hitfile.getHits(sequence_id,min_optscore));
        }catch(Exception e){
            log.error("Error in EVBEVO getRawHitsByScore("+sequence_id+","+min_optscore+"): " + e.getMessage());
        }
        return result;
    }

    public String getHitsByCollectionType(String STitle, int maxhits, int sequence_id, int optscore, boolean  quicksearch, String collections, int valid, double o_maxeval, boolean o_sequences, boolean o_alignments)
    {
        String result ="";
        if(debug) log.error("EVBEVO getHitsByCollectionType("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+collections+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+")");
        try{
            // EvbevoHomologs is built before the list is parsed, so a construction failure and a
            // parse failure end the same way, with "" and a log entry.
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            // collections must be comma-separated integers with no spaces: "3,7" gives {3,7}, and
            // "3, 7" fails on " 7" so the method returns "". A trailing comma, as in "3,7,", is
            // dropped by split. A null list throws NullPointerException, which also ends in "".
            String[] Scollectiontyps = collections.split(",");
            int[] collectiontyps = new int[Scollectiontyps.length];
            for(int i = 0; i < Scollectiontyps.length; i++){
                collectiontyps[i] = Integer.parseInt(Scollectiontyps[i]);
            }
            // sequence_id is already bound in the EvbevoHomologs constructor, so it is not passed
            // again; the other arguments go through unchanged.
            result = evbevo.getHitsByCollectionType(STitle,maxhits,optscore,quicksearch,collectiontyps,valid,o_maxeval,o_sequences,o_alignments);
        }catch(Exception e){
            log.error("Error in EVBEVO getHitsByCollectionType("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+collections+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+"): " + e.getMessage());
        }
        return result;
    }

    public String getHitsByTaxTree(String STitle,int maxhits, int sequence_id, int optscore, boolean quicksearch,int taxin, int taxex, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments)
    {
        String result="";
        if(debug) log.error("EVBEVO getHitsByTaxTree("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+taxin+","+taxex+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+")");
        try{
            // taxin and taxex are passed through as given, with no check on their values here.
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            result = evbevo.getHitsByTaxTree(STitle,maxhits,optscore,quicksearch,taxin,taxex,valid,o_maxeval,o_sequences,o_alignments);
        }catch(Exception e){
            log.error("Error in EVBEVO getHitsByTaxTree("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+taxin+","+taxex+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+"): " + e.getMessage());
        }
        return result;
    }

    public String getHitsByOrganismList(String STitle,int maxhits, int sequence_id, int optscore, boolean quicksearch, String organismlist, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments)
    {
        String result="";
        if(debug) log.error("EVBEVO getHitsByOrganismList("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+organismlist+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+")");
        try{
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            // Same parsing rules as the collection list: "9606,10090" gives {9606, 10090}. An
            // empty string splits to one empty element whose parse fails, giving "".
            String[] Sorganisms = organismlist.split(",");
            int[] organisms = new int[Sorganisms.length];
            for(int i=0; i<Sorganisms.length; i++)
            {
                organisms[i]=Integer.parseInt(Sorganisms[i]);
            }
            result = evbevo.getHitsByOrganismList(STitle,maxhits,optscore,quicksearch,organisms,valid,o_maxeval,o_sequences,o_alignments);
        }catch(Exception e){
            log.error("Error in EVBEVO getHitsByOrganismList("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+organismlist+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+"): " + e.getMessage());
        }
        return result;
    }

    public String getAllHits(String STitle, int maxhits, int sequence_id, int optscore, boolean quicksearch, int valid, double o_maxeval , boolean o_sequences, boolean o_alignments)
    {
        String result="";
        if(debug) log.error("EVBEVO getAllHits("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+")");
        try{
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            // The only hit query with no filter argument; getHitsSimpleGenRE falls back to it for
            // unrecognised search space names.
            result = evbevo.getAllHits(STitle,maxhits,optscore,quicksearch,valid,o_maxeval,o_sequences,o_alignments);
        }catch(Exception e){
            log.error("Error in EVBEVO getAllHits("+STitle+","+maxhits+","+sequence_id+","+optscore+","+quicksearch+","+valid+","+o_maxeval+","+o_sequences+","+o_alignments+"): " + e.getMessage());
        }
        return result;
    }

    public String getHitsByTaxTreeGenRE(String STitle, String protein, int organism, int taxin, int taxex, int maxhits, String maxeval)
    {
        String result="";
        if(debug) log.error("EVBEVO getHitsByTaxTreeGenRE("+STitle+","+protein+","+organism+","+taxin+","+taxex+","+maxhits+","+maxeval+")");
        try{
            int sequence_id=0;
            try {
                sequence_id = getSeqidByTitle(protein, organism);
            } catch(Exception e) {  }
            double o_maxeval;
            try {
                // A maxeval that is not a number, or is null, falls back to 10: "1e-5" gives
                // 0.00001, while "abc" gives 10.0.
                o_maxeval = Double.parseDouble(maxeval);
            } catch(Exception e) { o_maxeval = 10; }
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            // Fixed options for GenRE callers: optscore 0, quicksearch true and valid 6, with
            // sequences included and alignments left out.
            result = evbevo.getHitsByTaxTree(STitle,maxhits,0,true,taxin,taxex,6,o_maxeval,true,false);
        }catch(Exception e){
            log.error("Error in EVBEVO getHitsByTaxTreeGenRE("+STitle+","+protein+","+organism+","+taxin+","+taxex+","+maxhits+","+maxeval+"): " + e.getMessage());
        }
        return result;
    }

    public String getHitsByOrganismListGenRE(String STitle,String protein, int organism, String organismlist,  int maxhits, String maxeval)
    {
        String result="";
        if(debug) log.error("EVBEVO getHitsByOrganismList("+STitle+","+protein+","+organism+","+organismlist+","+maxhits+","+maxeval+")");
        try{
            int sequence_id=0;
            try {
                sequence_id = getSeqidByTitle(protein, organism);
            } catch(Exception e) {  }
            double o_maxeval;
            try {
                o_maxeval = Double.parseDouble(maxeval);
            } catch(Exception e) { o_maxeval = 10; }
            // Built before the organism list is parsed, so a bad list such as "9606,x" fails only
            // after the id lookup and E-value parse have run, and the call returns "".
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            String[] Sorganisms = organismlist.split(",");
            int[] organisms = new int[Sorganisms.length];
            for(int i=0; i<Sorganisms.length; i++)
            {
                organisms[i]=Integer.parseInt(Sorganisms[i]);
            }
            // Same fixed options as getHitsByTaxTreeGenRE, with the parsed organism ids in place
            // of a tax range.
            result = evbevo.getHitsByOrganismList(STitle,maxhits,0,true,organisms,6,o_maxeval,true,false);
        }catch(Exception e){
            log.error("Error in EVBEVO getHitsByOrganismList("+STitle+","+protein+","+organism+","+organismlist+","+maxhits+","+maxeval+"): " + e.getMessage());
        }
        return result;
    }

    public String getHitsSimpleGenRE(int sequence_id, String searchspace, int maxhits, String maxeval, boolean p_alignments)
    {
        String result="";
        if(debug) log.error("EVBEVO getHitsSimpleGenRE("+sequence_id+","+searchspace+","+maxhits+","+maxeval+","+p_alignments+")");
        try{
            double o_maxeval;
            try {
                o_maxeval = Double.parseDouble(maxeval);
            } catch(Exception e) { o_maxeval = 10; }
            EvbevoHomologs evbevo = new EvbevoHomologs(sequence_id);
            // Names are matched exactly and case-sensitively. "human" runs a tax-tree search with
            // taxin 9606 and taxex 0, while "Human" falls through to getAllHits. A null
            // searchspace throws inside the try and returns "".
            if (searchspace.equals("uniprot")) {
                // The first three names search one fixed id given as an organism list; the
                // tax-tree names below pass one taxin with taxex 0. In each branch the name itself
                // becomes the result title.
                int[] organisms={314};
                // Here sequences are left out and alignments follow p_alignments, the reverse of
                // the other GenRE methods, which include sequences and drop alignments.
                result = evbevo.getHitsByOrganismList("uniprot",maxhits,0,true,organisms,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("swissprot")) {
                int[] organisms={313};
                result = evbevo.getHitsByOrganismList("swissprot",maxhits,0,true,organisms,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("pdb")) {
                int[] organisms={474};
                result = evbevo.getHitsByOrganismList("pdb",maxhits,0,true,organisms,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("bacteria")) {
                result = evbevo.getHitsByTaxTree("bacteria",maxhits,0,true,2,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("archaea")) {
                result = evbevo.getHitsByTaxTree("archaea",maxhits,0,true,2157,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("eukaryota")) {
                result = evbevo.getHitsByTaxTree("eukaryota",maxhits,0,true,2759,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("plants")) {
                result = evbevo.getHitsByTaxTree("plants",maxhits,0,true,33090,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("fungi")) {
                result = evbevo.getHitsByTaxTree("fungi",maxhits,0,true,4751,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("mammalia")) {
                result = evbevo.getHitsByTaxTree("mammalia",maxhits,0,true,40674,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("human")) {
                result = evbevo.getHitsByTaxTree("human",maxhits,0,true,9606,0,6,o_maxeval,false,p_alignments);
            } else if (searchspace.equals("mouse")) {
                result = evbevo.getHitsByTaxTree("mouse",maxhits,0,true,10090,0,6,o_maxeval,false,p_alignments);
            } else {
                // Any other name, including an empty string, searches without a filter under the
                // title "all".
                result = evbevo.getAllHits("all",maxhits,0,true,6,o_maxeval,false,p_alignments);
            }
        }catch(Exception e){
            log.error("Error in EVBEVO getHitsSimpleGenRE("+sequence_id+","+searchspace+","+maxhits+","+maxeval+","+p_alignments+"): " + e.getMessage());
        }
        return result;
    }

    /**
     * Logger named "EvbevoRetrieval", shared by every instance.
     */
    private final static Logger log = Logger.getLogger("EvbevoRetrieval");
    /**
     * Static, so it is one switch for all instances; when true, each hit method logs its arguments
     * on entry.
     */
    private static boolean debug = false;
}

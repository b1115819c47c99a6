/*
 * Command-line client that finds bidirectional best hits between two organisms, using remote beans
 * reached through JNDI. main builds the client, which connects to every bean at once;
 * get_bidir_besthits then loads each organism's sequence ids, searches each sequence of the
 * smaller set against the larger set, and searches that best hit back against the smaller set. A
 * pair is kept only when the reverse best hit is the starting sequence and every active threshold
 * passes. It is printed to stdout once for each pair of matching proteins, and stderr gets one
 * progress mark per query.
 */
package de.norvatro.mips.evbevo.client;

import de.norvatro.mips.evbevo.Hitfile;
import de.norvatro.mips.evbevo.HitfileHome;
import de.norvatro.mips.evbevo.Organism;
import de.norvatro.mips.evbevo.OrganismHome;
import de.norvatro.mips.evbevo.Protein;
import de.norvatro.mips.evbevo.ProteinHome;
import de.norvatro.mips.evbevo.Sequence;
import de.norvatro.mips.evbevo.SequenceHome;
import de.norvatro.mips.evbevo.EvbevoRetrieval;
import de.norvatro.mips.evbevo.EvbevoRetrievalHome;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Class to compute bidirectional best hits.
 */
public class
    BBH
{
    /**
     * The remote bean references below are set by connect(). If connect() fails the run ends.
     */
    private EvbevoRetrieval evbevo;
    /**
     * Gives the sequence ids of an organism and, for each sequence, tab-separated triples whose
     * first field is a protein id and whose third is an organism id.
     */
    private Protein protein;
    /**
     * Used only for proteome sizes, which are summed to give the database size.
     */
    private Organism organism;
    /**
     * Returns hit lines: tab-separated, with field 0 skipped by the callers and each later field a
     * space-separated hit.
     */
    private Hitfile hitfile;
    /**
     * Returns tab-separated sequence data; field 1 is read as the length and field 2 as the self
     * score.
     */
    private Sequence sequence;

    /**
     * k scoring matrix parameter.
     */
    private double matrix_k;

    /**
     * lambda scoring matrix parameter.
     */
    private double matrix_lambda;

    /**
     * JNP naming host and port used by connect() unless the system property evbevo.server gives
     * another.
     */
    private static final String s_host = "10.152.30.107:1099";

    public
        BBH()
    {
        connect();
        // These constants turn raw scores into bit scores and turn max_evalue into a minimum raw
        // score in get_max_threshold.
        matrix_k = .109d;
        matrix_lambda = .242d;
    }

    /**
     * Exits with status 1 after printing, so nothing runs after a wrong argument count.
     */
    private void
        usage()
    {
        System.err
                .println("Usage: bbh organism_id1 organism_id2 max_evalue min_score/selfscore min_overlap/length");
        System.exit(1);
    }

    public static void
        main(String[] args)
    {
        // The beans are connected before the argument count is checked, so the usage text appears
        // only after connect has succeeded.
        BBH bbh = new BBH();

        if (args.length == 5)
        {
            // Arguments are two organism ids, the E-value ceiling, the minimum score/selfscore
            // ratio and the minimum overlap/length ratio; 0 for any of the last three turns that
            // filter off.
            bbh.get_bidir_besthits(Integer.parseInt(args[0]),
                    Integer.parseInt(args[1]), Float.parseFloat(args[2]),
                    Float.parseFloat(args[3]), Float.parseFloat(args[4]));
        }
        else
        {
            bbh.usage();
        }
    }

    /**
     * Main bidirectional best hit function
     * 
     * @param organism1
     * @param organism2
     * @param max_evalue
     * @param min_score_selfscore
     * @param min_overlap_length
     */
    private void
        get_bidir_besthits(int organism1, int organism2, float max_evalue,
                float min_score_selfscore, float min_overlap_length)
    {
        try
        {

            // Each organism's ids become a HashSet of Integer, which getHits receives as the
            // allowed subjects and the loops test with contains().
            HashSet sequences1 = get_sequences(organism1);
            HashSet sequences2 = get_sequences(organism2);

            HashSet sequences_small;
            HashSet sequences_large;
            int organism_small = 0, organism_large = 0;
            boolean orgs_flipped = false;

            // Ties go to the else branch, so with equal sizes organism2 becomes the small side and
            // orgs_flipped is true; the flag later restores the organism1/organism2 column order.
            if (sequences1.size() < sequences2.size())
            {
                sequences_small = sequences1;
                sequences_large = sequences2;
                organism_small = organism1;
                organism_large = organism2;
                orgs_flipped = false;
            }
            else
            {
                sequences_small = sequences2;
                sequences_large = sequences1;
                organism_small = organism2;
                organism_large = organism1;
                orgs_flipped = true;
            }

            // The combined proteome size of both organisms serves as the database size in every
            // E-value and threshold calculation.
            int proteomsize = organism.getOrganism(organism_small)
                    .getProteomsize()
                    + organism.getOrganism(organism_large).getProteomsize();

            // iterate over smaller set

            for (Iterator sequences_small_it = sequences_small.iterator(); sequences_small_it
                    .hasNext();)
            {
                // Each smaller-set sequence is one query and gets exactly one progress mark on
                // stderr.
                Integer sequences_small_entry = (Integer) sequences_small_it
                        .next();

                // 0 means that no best hit has been found yet, so a sequence id of 0 counts as
                // absent.
                Integer sequences_large_bestentry = 0;
                // Stays 0 when no second hit from the larger set appears, which later gives a
                // next-score ratio of 0.
                int sequences_large_nextscore = 0;

                // iterate over larger set
                // get trys to match first. below, second get can be done on larger set
                int query_sequence = sequences_small_entry.intValue();

                // The forward search is limited to the larger organism's ids and uses the minimum
                // score from get_max_threshold for this query.
                String hitline = hitfile.getHits(query_sequence,
                        get_max_threshold(query_sequence, max_evalue,
                                min_score_selfscore, proteomsize),
                        null,
                        sequences_large,
                        2); // TODO: Version/Scoring matrix parameter
                // parse hitline
                // select a
                String[] hits = hitline.split("\t");

                // The first hit whose subject is in the larger set is taken as the best; the score
                // of the next such hit is kept as the runner-up and the scan stops.
                for (int i = 1; i < hits.length; i++)
                {
                    // HITSDETAIL: id subject, score, score norm, hit pval, p
                    // value, qstart, qstop, sstart, sstop, matches, align len,
                    // mismatches, gaps - EXTRA: qstart qstop sstart sstop, no
                    // align len
                    String[] hitparts = hits[i].split(" ");
                    // Field 0 of a hit is the subject sequence id and field 1 its raw score.
                    Integer hitseqid = Integer.valueOf(hitparts[0]);

                    if (sequences_large.contains(hitseqid))
                    {
                        if (sequences_large_bestentry.intValue() == 0)
                        {
                            sequences_large_bestentry = hitseqid;
                        }
                        else
                        {
                            sequences_large_nextscore = Integer
                                    .parseInt(hitparts[1]);
                            break;
                        }
                    }
                }

                // call best hit with bestentry, select b
                Integer sequences_small_bestentry = 0;
                int sequences_small_nextscore = 0;

                // These hold the reciprocal hit's details and stay 0 when the pair is not
                // reciprocal.
                int hit_score = 0, hit_overlap_small = 0, hit_overlap_large = 0;
                float hit_bitscore = 0F;

                // The reverse search runs only when the forward search found a best hit; otherwise
                // the query ends as '.'.
                if (sequences_large_bestentry.intValue() != 0)
                {
                    query_sequence = sequences_large_bestentry.intValue();

                    // TODO: should be dynamic routine in order to not call second best hit among
                    // non considered, when best hit should be found withing the considered set of
                    // hits
                    // Alternativly, getHits has to be capable of not returning the same sequence twice
                    hitline = hitfile.getHits(query_sequence,
                            get_max_threshold(query_sequence, max_evalue,
                                    min_score_selfscore, proteomsize),
                            null,
                            sequences_small,
                            2);
                    hits = hitline.split("\t");

                    // The first smaller-set hit must be the original query; if another sequence
                    // comes first, the scan stops with the small best entry still 0.
                    for (int i = 1; i < hits.length; i++)
                    {
                        // HITSDETAIL: id subject, score, score norm, hit pval,
                        // p value, qstart, qstop, sstart, sstop, matches,
                        // align len, mismatches, gaps - EXTRA: qstart qstop sstart sstop, no
                        // align len
                        String[] hitparts = hits[i].split(" ");
                        Integer hitseqid = Integer.valueOf(hitparts[0]);

                        if (sequences_small.contains(hitseqid))
                        {
                            if (sequences_small_bestentry.intValue() == 0)
                            {
                                if (hitseqid.equals(sequences_small_entry))
                                {
                                    sequences_small_bestentry = hitseqid;
                                    // Here the query is the large sequence, so fields 5-6 (query
                                    // start and stop) give the large overlap and fields 7-8
                                    // (subject start and stop) give the small overlap.
                                    hit_score = Integer.parseInt(hitparts[1]);
                                    hit_overlap_large = Integer
                                            .parseInt(hitparts[6])
                                            - Integer.parseInt(hitparts[5]);
                                    // The bit score below follows from this hit's raw score: for
                                    // example, S = 100 gives (24.2 + 2.216) / 0.6931, about 38.1
                                    // bits.
                                    hit_overlap_small = Integer
                                            .parseInt(hitparts[8])
                                            - Integer.parseInt(hitparts[7]);

                                    // select bit score value with correct process
                                    // bit score = (lambda*S - ln K)/ ln (2)
                                    hit_bitscore = (float) ((float) hit_score
                                            * matrix_lambda - Math
                                            .log(matrix_k)) / 0.6931472f;
                                }
                                else
                                {
                                    // A different small sequence ranks first, so the pair is not
                                    // reciprocal.
                                    break;
                                }
                            }
                            else
                            {
                                // The second smaller-set hit supplies the runner-up score on the
                                // small side.
                                sequences_small_nextscore = Integer
                                        .parseInt(hitparts[1]);
                                break;
                            }
                        }
                    }
                }

                // The pair counts only if the reverse best hit is the original query; a missing
                // forward hit leaves the best entry at 0 and ends as '.'.
                if (sequences_small_bestentry.equals(sequences_small_entry))
                { // b equals a
                    // TODO: optimize to avoid unnecessary accesses
                    String[] sequence_small_bestentry_data = sequence
                            .getSequenceData(sequences_small_bestentry)
                            .split("\t");
                    // Length and self score are read from fields 1 and 2, the same fields
                    // get_max_threshold reads.
                    int sequence_small_bestentry_length = Integer
                            .parseInt(sequence_small_bestentry_data[1]);
                    int sequence_small_bestentry_selfscore = Integer
                            .parseInt(sequence_small_bestentry_data[2]);

                    String[] sequence_large_bestentry_data = sequence
                            .getSequenceData(sequences_large_bestentry)
                            .split("\t");
                    int sequence_large_bestentry_length = Integer
                            .parseInt(sequence_large_bestentry_data[1]);
                    int sequence_large_bestentry_selfscore = Integer
                            .parseInt(sequence_large_bestentry_data[2]);

                    // Both E-values use the same bit score and differ only by length; e.g. length
                    // 300, proteome size 10000 and 38.1 bits give 3e6 * 2^-38.1, about 1.0e-5.
                    double EValue_small_bestentry = (double) sequence_small_bestentry_length
                            * proteomsize * Math.pow(2, -hit_bitscore);
                    double EValue_large_bestentry = (double) sequence_large_bestentry_length
                            * proteomsize * Math.pow(2, -hit_bitscore);

                    // The float cast avoids integer division; e.g. score 100 against a self score
                    // of 250 gives 0.4.
                    float score_selfscore_small_bestentry = (float) hit_score
                            / sequence_small_bestentry_selfscore;
                    float score_selfscore_large_bestentry = (float) hit_score
                            / sequence_large_bestentry_selfscore;
                    // Each overlap ratio divides an aligned span by the full length of the same
                    // sequence.
                    float overlap_length_small_bestentry = (float) hit_overlap_small
                            / sequence_small_bestentry_length;
                    float overlap_length_large_bestentry = (float) hit_overlap_large
                            / sequence_large_bestentry_length;

                    // Runner-up score over best score: 0 when no second hit was found, and the
                    // closer to 1, the less the best hit stands out.
                    float next_score_small_bestentry = (float) sequences_small_nextscore
                            / hit_score;
                    float next_score_large_bestentry = (float) sequences_large_nextscore
                            / hit_score;

                    // The pair starts as valid and any failed filter clears the flag; no later
                    // step sets it back.
                    boolean valid_pair = true;

                    // Each filter applies only when its argument is above 0, and it rejects the
                    // pair if either direction misses the limit.
                    if (max_evalue > 0F
                            && (EValue_small_bestentry > max_evalue || EValue_large_bestentry > max_evalue))
                        valid_pair = false;
                    if (min_score_selfscore > 0F
                            && (score_selfscore_small_bestentry < min_score_selfscore || score_selfscore_large_bestentry < min_score_selfscore))
                        valid_pair = false;
                    if (min_overlap_length > 0F
                            && (overlap_length_small_bestentry < min_overlap_length || overlap_length_large_bestentry < min_overlap_length))
                        valid_pair = false;

                    // Proteins are filtered by organism so that each side lists only its own
                    // organism's proteins.
                    String[] small_proteins = get_proteins(
                            sequences_small_bestentry, organism_small);
                    String[] large_proteins = get_proteins(
                            sequences_large_bestentry, organism_large);

                    // A sequence shared by several proteins reports a next-score ratio of 1, which
                    // is 1000 after scaling.
                    if (small_proteins.length > 1)
                        next_score_small_bestentry = 1F;

                    if (large_proteins.length > 1)
                        next_score_large_bestentry = 1F;

                    if (valid_pair)
                    {
                        String org1_id, org2_id;
                        String org1_hitresult, org2_hitresult;
                        String[] proteins1, proteins2;

                        // Each ratio is scaled by 1000 and rounded, e.g. 0.8537 becomes 854,
                        // giving three tab-separated integers per side.
                        String small_bestentry_results = String
                                .valueOf(Math
                                        .round(score_selfscore_small_bestentry * 1000))
                                + "\t"
                                + String
                                        .valueOf(Math
                                                .round(overlap_length_small_bestentry * 1000))
                                + "\t"
                                + String
                                        .valueOf(Math
                                                .round(next_score_small_bestentry * 1000));
                        String large_bestentry_results = String
                                .valueOf(Math
                                        .round(score_selfscore_large_bestentry * 1000))
                                + "\t"
                                + String
                                        .valueOf(Math
                                                .round(overlap_length_large_bestentry * 1000))
                                + "\t"
                                + String
                                        .valueOf(Math
                                                .round(next_score_large_bestentry * 1000));

                        // Puts organism1's data in the first columns, whichever set was smaller.
                        if (!orgs_flipped)
                        {
                            org1_id = String.valueOf(sequences_small_bestentry);
                            org1_hitresult = small_bestentry_results;
                            proteins1 = small_proteins;

                            org2_id = String.valueOf(sequences_large_bestentry);
                            org2_hitresult = large_bestentry_results;
                            proteins2 = large_proteins;
                        }
                        else
                        {
                            org1_id = String.valueOf(sequences_large_bestentry);
                            org1_hitresult = large_bestentry_results;
                            proteins1 = large_proteins;

                            org2_id = String.valueOf(sequences_small_bestentry);
                            org2_hitresult = small_bestentry_results;
                            proteins2 = small_proteins;
                        }

                        // Prints the cross product of both protein lists, one row per pair:
                        // protein1, its three values, protein2, its three values. An empty list
                        // prints no rows, but the query is still marked '#'.
                        for (int p1 = 0; p1 < proteins1.length; p1++)
                        {
                            for (int p2 = 0; p2 < proteins2.length; p2++)
                            {
                                String protein1 = proteins1[p1];
                                String protein2 = proteins2[p2];

                                System.out.println(protein1 + "\t"
                                        + org1_hitresult + "\t" + protein2
                                        + "\t" + org2_hitresult);
                            }
                        }
                        // '#' marks a printed reciprocal pair.
                        System.err.print("#");

                    }
                    else
                    {
                        // '+' marks a reciprocal pair that a filter rejected.
                        System.err.print("+");
                    }

                }
                else
                {
                    // '.' marks a query with no reciprocal best hit.
                    System.err.print(".");
                }
            }

        }
        catch (RemoteException e)
        {
            // A RemoteException ends the whole run after this message; rows already printed stay
            // in the output.
            System.err.println("Error connecting EJB:" + e);
        }

    }

    /**
     * retrieves the max_threshold required for searching, depending on max_evalue (bit
     * score), min_score_selfscore (score) and query sequence data database size dependence
     * 
     * @param query_sequence
     * @param max_evalue
     * @param min_score_selfscore
     * @param proteomsize
     * @return
     * @throws RemoteException
     */
    private int
        get_max_threshold(int query_sequence, float max_evalue,
                float min_score_selfscore, int proteomsize)
                    throws RemoteException
    {
        // Reads the query's length (field 1) and self score (field 2).
        String[] query_sequence_data = sequence.getSequenceData(query_sequence)
                .split("\t");
        int query_sequence_length = Integer.parseInt(query_sequence_data[1]);
        int query_sequence_selfscore = Integer
                .parseInt(query_sequence_data[2]);

        // Score floor from the selfscore ratio, e.g. 0.3 * 250 gives 75.
        int optscore_threshold = (int) Math.floor(min_score_selfscore
                * query_sequence_selfscore);
        int maximal_threshold = optscore_threshold;

        if (max_evalue > 0F)
        {
            // This is the raw score S at which K*m*n*e^(-lambda*S) equals max_evalue, solved as
            // (ln K - ln(E/(m*n)))/lambda. For example, E = 1e-5, length 300 and proteome size
            // 10000 give (26.43 - 2.216)/0.242, about 100.
            int opt_of_maxeval = (int) Math
                    .floor((-(Math.log(max_evalue
                            / (query_sequence_length * proteomsize))) + Math
                            .log(matrix_k))
                            / matrix_lambda);

            // Returns the larger of the two limits; with no E-value limit, only the score floor
            // applies.
            maximal_threshold = Math.max(opt_of_maxeval, optscore_threshold);
        }

        return maximal_threshold;
    }

    /**
     * Any failure while fetching ids, or an empty list, is treated as "no sequences" and leads to
     * the warning below, not an exception.
     */
    private HashSet
        get_sequences(int organism)
    {
        String[] sequence_ids;
        // get raw sequence ids
        try
        {
            // Ids arrive as one tab-separated string; the empty string is mapped to no ids because
            // splitting it would give one empty element.
            String sequences = protein.getSeqsByOrg(organism);
            sequence_ids = sequences.equals("") ? new String[0] : sequences.split("\t");
        }
        catch (Exception e)
        {
            sequence_ids = new String[0];
        }

        if (sequence_ids.length == 0)
        {
            System.err.println("No sequences found for organism "
                    + String.valueOf(organism) + ". ");
        }

        // copy into Hashset
        HashSet result = new HashSet();

        for (int i = 0; i < sequence_ids.length; i++)
        {
            // Ids are stored as Integer so that the later contains() checks match Integer.valueOf
            // of the hit subject ids.
            result.add(Integer.valueOf(sequence_ids[i]));
        }

        return result;
    }

    /**
     * Returns the sorted ids of the proteins of sequence_id that belong to organism; a failed
     * lookup gives an empty array.
     */
    private String[]
        get_proteins(int sequence_id, int organism)
    {
        String[] prot_data;
        try
        {
            prot_data = protein.getProteinData(sequence_id).split("\t");
        }
        catch (Exception e)
        {
            prot_data = new String[0];
            System.err.println("No proteins found for sequence " + sequence_id
                    + ". ");
        }

        StringBuffer proteins = new StringBuffer();

        // Protein data is read as triples: field i is the protein id and field i+2 its organism
        // id.
        for (int i = 0; i < prot_data.length; i += 3)
        {
            String protein_id = prot_data[i];
            int orgid = Integer.parseInt(prot_data[i + 2]);
            if (orgid == organism)
            {
                if (proteins.length() > 0)
                {
                    proteins.append(" ");
                }
                proteins.append(protein_id);
            }
        }

        // If no protein matches, or the lookup failed, there is no protein to print.
        String[] proteins_a = proteins.length() == 0 ? new String[0] : proteins.toString().split(" ");
        // Sorting fixes the order of the printed rows for a sequence pair.
        Arrays.sort(proteins_a);

        return proteins_a;
    }

    /**
     * Connects through JBoss JNP naming and creates all five remote beans. Any failure is printed
     * and ends the run with status 1.
     */
    private void
        connect()
    {
        // create connection
        try
        {
            // create client bean reference
            // 1. connect context
            Hashtable props = new Hashtable();
            props
                    .put(
                            Context.INITIAL_CONTEXT_FACTORY,
                            "org.jnp.interfaces.NamingContextFactory");
            props.put(Context.PROVIDER_URL, "jnp://" + System.getProperty("evbevo.server", s_host)); // remote
                                                                      // connection
            props
                    .put(
                            Context.URL_PKG_PREFIXES,
                            "org.jboss.naming:org.jnp.interfaces");

            // This one context serves all five lookups, done in a fixed order; the first failure
            // skips the rest.
            InitialContext initialContext = new InitialContext(props);

            // 2. lookup JNDI
            // get home
            EvbevoRetrievalHome myEvbevoRetrievalBeanHome = (EvbevoRetrievalHome) initialContext
                    .lookup(EvbevoRetrievalHome.JNDI_NAME);

            // create the EJB object from the EJB home
            evbevo = myEvbevoRetrievalBeanHome.create();

            ProteinHome myProteinBeanHome = (ProteinHome) initialContext
                    .lookup(ProteinHome.JNDI_NAME);

            // create the EJB object from the EJB home
            protein = myProteinBeanHome.create();

            OrganismHome myOrganismBeanHome = (OrganismHome) initialContext
                    .lookup(OrganismHome.JNDI_NAME);

            // create the EJB object from the EJB home
            organism = myOrganismBeanHome.create();

            HitfileHome myHitfileBeanHome = (HitfileHome) initialContext
                    .lookup(HitfileHome.JNDI_NAME);

            // create the EJB object from the EJB home
            hitfile = myHitfileBeanHome.create();

            // lookup the sequence bean
            SequenceHome mySequenceBeanHome = (SequenceHome) initialContext
                    .lookup(SequenceHome.JNDI_NAME);
            // create sequence retrieval
            sequence = mySequenceBeanHome.create();

        }
        catch (Exception e)
        {
            System.err.println("Error connecting evbevo retrieval EJB: "
                    + e.getMessage());
            System.exit(1);
        }
    }

}

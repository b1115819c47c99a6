/*
 * Starts the database fixture and a JBoss-compatible server on a free port, then checks the beans
 * from two sides: the command-line programs are pointed at the server with "-h host:port" or the
 * evbevo.server property, and each remote home is looked up over JNDI and its bean's methods
 * called directly. The static fields are set once in server() and shared by every test. The
 * expected values follow from the fixed data in TestDatabase, so a change there usually breaks
 * assertions here.
 */
package de.norvatro.mips.evbevo;

import static de.norvatro.mips.evbevo.TestDatabase.SEQUENCES;
import static de.norvatro.mips.evbevo.TestDatabase.run;
import static de.norvatro.mips.evbevo.TestDatabase.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.norvatro.mips.evbevo.client.BBH;
import de.norvatro.mips.evbevo.client.EvbevoRetrievalCommandLineClient;
import de.norvatro.mips.evbevo.client.GenRETaxonomyTree;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.JBossStandIn;

/**
 * The beans served by the JBoss stand-in, called by the programs with "-h host:port" and through
 * remote homes looked up by their JNDI names.
 */
public class RemoteBeansTest
{
    /**
     * Taken from a ServerSocket bound to port 0 and closed at once, so the server can bind the
     * same port afterwards.
     */
    private static int port;
    private static InitialContext context;

    /**
     * TestDatabase.create() must run first because the server and the beans read etc/evbevo.xml
     * from the working directory.
     */
    @BeforeClass
    public static void server() throws Exception
    {
        TestDatabase.create();
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JBossStandIn.start(port);
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        env.put(Context.PROVIDER_URL, "jnp://localhost:" + port);
        context = new InitialContext(env);
    }

    /**
     * The same query is sent once through the server and once with "-h offline", and the two
     * outputs must match character for character.
     */
    @Test
    public void programsGiveTheSameAnswersThroughTheServer() throws Exception
    {
        String[] query = {"-f", "3", "-l", "2", "-S"};
        String remote = run(() -> EvbevoRetrievalCommandLineClient.main(concat(new String[] {"-h", "localhost:" + port}, query)));
        assertEquals(Arrays.asList("4", "1"), values(remote, "hit-sequence-id"));
        assertEquals(run(() -> EvbevoRetrievalCommandLineClient.main(concat(new String[] {"-h", "offline"}, query))), remote);

        // Written into the working directory: one dot-joined path of taxonomy nodes from 131567
        // down to 4890, whose names in TestDatabase.TAXONOMY are exactly the five expected
        // CAT_DESCR values, in order.
        File paths = new File("remote-taxonomy-paths.txt");
        Files.write(paths.toPath(), "131567.2759.33154.4751.4890\n".getBytes("UTF-8"));
        String tree = run(() -> GenRETaxonomyTree.main(new String[] {"-h", "localhost:" + port, "-i", paths.getPath()}));
        assertEquals(Arrays.asList("cellular organisms", "Eukaryota", "Opisthokonta", "Fungi", "Ascomycota"), values(tree, "CAT_DESCR"));
    }

    /**
     * BBH finds its server only through the evbevo.server system property. The first result is
     * compared as a set of lines, so the order in which the two pairs are printed does not matter.
     */
    @Test
    public void bbhPrintsBidirectionalBestHitsThatPassTheThresholds() throws Exception
    {
        System.setProperty("evbevo.server", "127.0.0.1:" + port);
        String pairs = run(() -> BBH.main(new String[] {"1", "2", "1e-10", "0", "0.9"}));
        assertEquals(new TreeSet<String>(Arrays.asList(
                "UBB_HUMAN\t1000\t987\t1000\tUBB_MOUSE\t1000\t987\t0",
                "CYC_HUMAN\t924\t990\t0\tCYC_MOUSE\t924\t990\t0")), new TreeSet<String>(Arrays.asList(pairs.split("\n"))));
        // the cytochromes score 0.924 of their self scores
        assertEquals("UBB_HUMAN\t1000\t987\t1000\tUBB_MOUSE\t1000\t987\t0\n",
                run(() -> BBH.main(new String[] {"1", "2", "0", "0.95", "0"})));
    }

    /**
     * With a page size of 1, the first page's next-startindex is the start of the second page, and
     * the second page points back to 0 through previous-startindex.
     */
    @Test
    public void seqFinderSearchesTextPageByPageAndShowsEntries() throws Exception
    {
        SeqFinder finder = ((SeqFinderHome) context.lookup(SeqFinderHome.JNDI_NAME)).create();
        String first = finder.findFulltextXML("Cytochrome", 0, 1);
        assertEquals(Arrays.asList("3"), values(first, "number-hits"));
        List<String> next = values(first, "next-startindex");
        assertEquals(1, next.size());
        String second = finder.findFulltextXML("Cytochrome", Integer.parseInt(next.get(0)), 1);
        // the yeast cytochrome (validity 5) is not shown, so two pages hold both shown hits
        assertEquals(new HashSet<String>(Arrays.asList("3", "4")),
                new HashSet<String>(Arrays.asList(values(first, "hit-sequence-id").get(0), values(second, "hit-sequence-id").get(0))));
        assertEquals(Arrays.asList("0"), values(second, "previous-startindex"));

        // The organism list "2,3" includes the yeast organism, yet only mouse sequence 4 comes
        // back.
        String mouse = finder.findFulltextByOrganismListXML("cytochrome c somatic", 0, 10, "2,3");
        assertEquals(Arrays.asList("4"), values(mouse, "hit-sequence-id"));
        assertEquals(Arrays.asList("CYC_MOUSE"), values(mouse, "title"));

        // Sequence 6 is the 76 ubiquitin residues plus 52 more, hence a length of 128. The pretty
        // form writes blocks of ten residues, six blocks to a line, each line ending with the last
        // position, here 60.
        String entry = finder.getEntryXML(6);
        assertEquals(Arrays.asList("128"), values(entry, "hit-sequence-length"));
        assertTrue(entry, entry.contains("<hit-sequence-pretty>     MQIFVKTLTG KTITLEVEPS DTIENVKAKI QDKEGIPPDQ QRLIFAGKQL EDGRTLSDYN 60\n"));

        // sw-score must equal TestDatabase.score(3, 4), the same BLOSUM62 alignment the hitfiles
        // were written from. The titles are those of sequence 3 (CYC_HUMAN, P99999), followed by
        // those of sequence 4.
        String aligned = finder.alignEntriesXML(3, 4);
        assertEquals(Arrays.asList(TestDatabase.score(3, 4) + ".0"), values(aligned, "sw-score"));
        assertEquals(Arrays.asList("91.43"), values(aligned, "sw-identity"));
        assertEquals(Arrays.asList("CYC_HUMAN", "P99999", "CYC_MOUSE"), values(aligned, "title"));
    }

    @Test
    public void genreCallsSearchNamedSpacesAndProteinsByTitle() throws Exception
    {
        // Expects hits 1 and 6, the two sequences that contain the full ubiquitin.
        EvbevoRetrieval retrieval = ((EvbevoRetrievalHome) context.lookup(EvbevoRetrievalHome.JNDI_NAME)).create();
        String human = retrieval.getHitsSimpleGenRE(1, "human", 10, "1e-5", false);
        assertEquals(Arrays.asList("1", "6"), values(human, "hit-sequence-id"));
        assertEquals(Arrays.asList("human", "UBB_HUMAN", "RL40_HUMAN"), values(human, "title"));
        assertEquals(Arrays.asList("1"), values(human, "count"));

        // An e-value string that is not a number still gives a result, with max-eValue 10.0.
        assertEquals(Arrays.asList("10.0"), values(retrieval.getHitsSimpleGenRE(1, "human", 10, "ten", false), "max-eValue"));

        // The query sequence is found from title and organism, as the key "CYC_MOUSE 2" in
        // protein_by_title gives 4; SEQUENCES[3] is sequence 4, because ids are indexes plus one.
        String byTitle = retrieval.getHitsByTaxTreeGenRE("mammals", "CYC_MOUSE", 2, 40674, 9606, 10, "1e-5");
        assertEquals(Arrays.asList("4"), values(byTitle, "query-sequence-id"));
        assertEquals(Arrays.asList("4"), values(byTitle, "hit-sequence-id"));
        assertEquals(Arrays.asList(SEQUENCES[3]), values(byTitle, "query-sequence"));
    }

    @Test
    public void lookupsOfOrganismProteinSequenceHitfileAndTaxonomy() throws Exception
    {
        // Expected results: collection type 1 holds only organism 313, and Mammalia (40674) lies
        // above the nodes of human (9606) and mouse (10090). At a threshold of 6, human (valid 9)
        // is kept and yeast (valid 5) is dropped.
        Organism organism = ((OrganismHome) context.lookup(OrganismHome.JNDI_NAME)).create();
        assertEquals("Saccharomyces cerevisiae", organism.getOrganism(3).getName());
        assertEquals("3\t4932\tSaccharomyces cerevisiae\tbaker's yeast\tSGD\t5\t0\t2", organism.getOrganismString(3));
        assertEquals("313", organism.getOrganismsStringByCollectiontype(1));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), new HashSet<Object>(organism.getOrganismsByTaxonomy(40674)));
        assertEquals("1", organism.filterOrgStringByValid("1\t3", 6));
        // the set comes back filtered, not only the server's copy of it
        assertEquals(Collections.singleton(1), organism.filterByValid(new HashSet<Integer>(Arrays.asList(1, 3)), 6));

        // Sequence 5 belongs only to organism 3, so it is not contained in organisms 1 and 2.
        Protein protein = ((ProteinHome) context.lookup(ProteinHome.JNDI_NAME)).create();
        assertEquals(4, protein.getProteinSeqID("CYC_MOUSE", 2));
        assertEquals("CYC1_YEAST\tCytochrome c iso-1\t3", protein.getProteinData(5));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 313)), protein.getOrgsBySequence(1));
        assertEquals(new HashSet<String>(Arrays.asList("UBI4_YEAST", "CYC1_YEAST")), new HashSet<Object>(protein.getProtsByOrg(3)));
        assertFalse(protein.containedSequenceByOrgString(5, "1\t2"));

        // The CRC64 passed is upper case, though stored lower case. The sequence lookup gets a
        // FASTA header line and lower-case residues and must still find id 5.
        Sequence sequence = ((SequenceHome) context.lookup(SequenceHome.JNDI_NAME)).create();
        assertEquals(6, sequence.getSequenceIDByMD5(TestDatabase.md5(SEQUENCES[5])));
        assertEquals(2, sequence.getSequenceIDByCRC64(TestDatabase.crc64(SEQUENCES[1])));
        assertEquals(5, sequence.getSequenceIDBySequence(">CYC1_YEAST\n" + SEQUENCES[4].toLowerCase()));
        // Field 3 of a sequence record is the sequence, after md5, length and self score.
        assertEquals(SEQUENCES[1], sequence.getSequenceData(2).split("\t")[3]);

        // Each hit lists the fields of TestDatabase.writeHitfile in order: hit id, score, identity
        // and similarity per mille, aligned length, then the start and end in the query and in the
        // hit. Only the three ubiquitin sequences, with scores 381, 381 and 367, pass 300.
        Hitfile hitfile = ((HitfileHome) context.lookup(HitfileHome.JNDI_NAME)).create();
        assertEquals("1\t1 381 1000 1000 76 1 76 1 76\t6 381 1000 1000 76 1 76 1 76\t2 367 960 986 76 1 76 1 76",
                hitfile.getHits(1, 300));
        // The expected hits 1 and 4 are exactly the sequences of organism 2.
        assertEquals("1\t1 381 1000 1000 76 1 76 1 76\t4 24 466 666 15 33 47 73 85", hitfile.getHitsByString(1, 0, "2", "", 0));
        Map<?, ?> submatrix = hitfile.getSubmatrixBySeqString("3\t4\t5", 400, 0);
        assertEquals(2, ((List<?>) submatrix.get(3)).size());
        assertEquals(1, ((List<?>) submatrix.get(5)).size());

        // getAllChildNodes also reaches the subspecies 63221 below 9606, while getChildNodesString
        // gives only the direct children.
        Taxonomy taxonomy = ((TaxonomyHome) context.lookup(TaxonomyHome.JNDI_NAME)).create();
        assertEquals("Homo sapiens", taxonomy.getNameByNode(9606));
        assertEquals("class", taxonomy.getRankByNode(40674));
        assertEquals(9604, taxonomy.getParentNode(9606));
        assertEquals("9604\t10066", taxonomy.getChildNodesString(40674));
        assertEquals(new HashSet<Integer>(Arrays.asList(9604, 9606, 63221, 10066, 10090)), new HashSet<Object>(taxonomy.getAllChildNodes(40674)));
        assertEquals("CATS", taxonomy.getSelectedTaxTree(Collections.singleton("131567.2759")).getRootElement().getName());
    }

    /**
     * A default InitialContext reads PROVIDER_URL from the system properties; it is cleared in
     * finally so the other tests are not affected.
     */
    @Test
    public void utilFindsTheHomeThroughTheDefaultJndiContext() throws Exception
    {
        System.setProperty(Context.PROVIDER_URL, "jnp://127.0.0.1:" + port);
        try {
            assertEquals("Eukaryota", TaxonomyUtil.getHome().create().getNameByNode(2759));
            assertEquals("2\t10090\tMus musculus\tmouse\tENSEMBL\t9\t0\t1", OrganismUtil.getHome().create().getOrganismString(2));
            assertEquals("1\t1 381 1000 1000 76 1 76 1 76\t6 381 1000 1000 76 1 76 1 76\t2 367 960 986 76 1 76 1 76",
                    HitfileUtil.getHome().create().getHits(1, 300));
            // the remote homes are narrowed to their interfaces
            assertEquals(4, EvbevoRetrievalUtil.getHome().create().getSeqidByTitle("CYC_MOUSE", 2));
            assertEquals(4, ProteinUtil.getHome().create().getProteinSeqID("CYC_MOUSE", 2));
            assertEquals(5, SequenceUtil.getHome().create().getSequenceIDByMD5(TestDatabase.md5(SEQUENCES[4])));
            assertEquals(Arrays.asList("4"), values(SeqFinderUtil.getHome().create().getEntryXML(4), "hit-sequence-id"));
        } finally {
            System.clearProperty(Context.PROVIDER_URL);
        }
    }

    /**
     * Returns a new array of first's elements followed by second's; neither input is changed.
     */
    private static String[] concat(String[] first, String[] second)
    {
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}

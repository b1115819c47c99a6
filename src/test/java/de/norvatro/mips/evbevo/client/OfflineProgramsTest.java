/*
 * Starts each command-line client through its main method against the offline test database and
 * checks the text it prints, reading XML element values with TestDatabase.values. The retrieval
 * helper puts -h offline in front of every option list, and the other client test classes call it
 * too. The tests cover the retrieval client's query options, organism and collection filters and
 * output formats. They also cover the sequence finder's hit classes, the taxonomy tree builder
 * reading standard input or files, and the proteome homologs client.
 */
package de.norvatro.mips.evbevo.client;

import static de.norvatro.mips.evbevo.TestDatabase.SEQUENCES;
import static de.norvatro.mips.evbevo.TestDatabase.run;
import static de.norvatro.mips.evbevo.TestDatabase.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norvatro.mips.evbevo.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line programs started through their main with "-h offline", as a user runs them.
 */
public class OfflineProgramsTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        TestDatabase.create();
    }

    /**
     * Builds the argument array as -h offline followed by the given options, so every call uses
     * the offline server. run calls the client's main and returns its output as a string.
     */
    static String retrieval(String... options) throws Exception
    {
        String[] args = new String[options.length + 2];
        args[0] = "-h";
        args[1] = "offline";
        // The options go from index 2 on, after the two fixed arguments; with no options, args
        // holds only those two.
        System.arraycopy(options, 0, args, 2, options.length);
        return run(() -> EvbevoRetrievalCommandLineClient.main(args));
    }

    @Test
    public void retrievalFindsTheQueryByEachQueryOption() throws Exception
    {
        // Query by sequence id. The later queries must reproduce this exact output text, not just
        // the same ids.
        String byId = retrieval("-f", "3");
        assertEquals(Arrays.asList("3"), values(byId, "query-sequence-id"));
        // the yeast proteins (validity 5) are left out by default
        assertEquals(Arrays.asList("3", "4", "1", "6"), values(byId, "hit-sequence-id"));
        // The opt values follow the hit order: 565 for the query against itself, then 522 for hit
        // 4, then 24 for each of hits 1 and 6.
        assertEquals(Arrays.asList("565", "522", "24", "24"), values(byId, "opt"));
        // A lower-case sequence and an upper-case MD5 must still find sequence 3, so case does not
        // matter for these lookups.
        assertEquals(byId, retrieval("-s", SEQUENCES[2].toLowerCase()));
        assertEquals(byId, retrieval("-m", TestDatabase.md5(SEQUENCES[2]).toUpperCase()));
        assertEquals(byId, retrieval("-r", TestDatabase.crc64(SEQUENCES[2])));
        // A title query is paired with an organism through -o: RL40_HUMAN in organism 1 is
        // sequence 6.
        assertEquals(Arrays.asList("6"), values(retrieval("-t", "RL40_HUMAN", "-o", "1"), "query-sequence-id"));
    }

    @Test
    public void retrievalSearchesOnlyTheChosenOrganisms() throws Exception
    {
        // With -l 2 only hits 4 and 1 remain, whose titles are the mouse entries.
        String mouse = retrieval("-f", "3", "-l", "2");
        assertEquals(Arrays.asList("4", "1"), values(mouse, "hit-sequence-id"));
        assertEquals(Arrays.asList("CYC_MOUSE", "UBB_MOUSE"), values(mouse, "title"));

        // With -i 40674 and -e 10090 the mouse hit 4 drops out, while the human hits 3, 1 and 6
        // stay in their order.
        String mammalsButMouse = retrieval("-f", "3", "-i", "40674", "-e", "10090");
        assertEquals(Arrays.asList("3", "1", "6"), values(mammalsButMouse, "hit-sequence-id"));
        assertEquals(Arrays.asList("CYC_HUMAN", "UBB_HUMAN", "RL40_HUMAN"), values(mammalsButMouse, "title"));

        // With -c 1 only hits 3 and 1 remain, and the title field carries accessions instead of
        // entry names.
        String collections = retrieval("-f", "3", "-c", "1");
        assertEquals(Arrays.asList("3", "1"), values(collections, "hit-sequence-id"));
        assertEquals(Arrays.asList("P99999", "P0CG47"), values(collections, "title"));
    }

    @Test
    public void retrievalWritesSequencesAlignmentsRawHitsAndStylesheets() throws Exception
    {
        // -S adds the query MD5 and each hit's full sequence. scoreratio2 is 1.000 for the self
        // hit and falls with the hits' scores.
        String sequences = retrieval("-f", "3", "-S");
        assertEquals(Arrays.asList(TestDatabase.md5(SEQUENCES[2])), values(sequences, "query-sequence-md5"));
        assertEquals(Arrays.asList(SEQUENCES[2], SEQUENCES[3], SEQUENCES[0], SEQUENCES[5]), values(sequences, "hit-sequence"));
        assertEquals(Arrays.asList("1.000", "0.924", "0.063", "0.036"), values(sequences, "scoreratio2"));

        // Query 4 within organism 1 with -A gives three hits, each with its own alignment markup.
        // The first aligned sequence is the query's own.
        String alignments = retrieval("-f", "4", "-l", "1", "-A");
        assertEquals(Arrays.asList("3", "1", "6"), values(alignments, "hit-sequence-id"));
        assertEquals(SEQUENCES[3], values(alignments, "alignment-sequence1").get(0));
        assertEquals(3, values(alignments, "alignment-markup").size());

        // -R prints tab-separated fields: the query id, then one field per hit starting with its
        // id and score. Seven fields are the query and six hits, including hit 5, which the XML
        // output leaves out.
        String raw = retrieval("-f", "3", "-R").trim();
        assertTrue(raw, raw.startsWith("3\t3 565 1000 1000 105 1 105 1 105\t4 522 914 942 105 1 105 1 105\t5 368 "));
        assertEquals(7, raw.split("\t").length);

        // -X applies the stylesheet from the test resources to the result, and it turns each hit
        // into "hit N;".
        File stylesheet = new File(getClass().getResource("/hit-ids.xsl").toURI());
        assertEquals("hit 3;hit 4;hit 1;hit 6;", retrieval("-f", "3", "-X", stylesheet.getPath()).trim());
    }

    @Test
    public void seqFinderClassifiesTheFoundSequences() throws Exception
    {
        // Querying with sequence 1 puts 1 among the identical and 6 among the containing
        // sequences. Querying with sequence 6 below swaps the roles, so 6 is identical and 1 is
        // contained.
        String ubiquitin = run(() -> EvbevoSeqFinderClient.main(new String[] {"-h", "offline", "-s", SEQUENCES[0]}));
        assertTrue(ubiquitin, ubiquitin.contains("<identical-sequences><hit><hit-sequence-id>1</hit-sequence-id>"));
        assertTrue(ubiquitin, ubiquitin.contains("<containing-sequences><hit><hit-sequence-id>6</hit-sequence-id>"));

        String withL40 = run(() -> EvbevoSeqFinderClient.main(new String[] {"-h", "offline", "-s", SEQUENCES[5]}));
        assertTrue(withL40, withL40.contains("<identical-sequences><hit><hit-sequence-id>6</hit-sequence-id>"));
        assertTrue(withL40, withL40.contains("<contained-sequences><hit><hit-sequence-id>1</hit-sequence-id>"));

        // the raw list holds every class in order, the yeast ubiquitin as similar
        assertEquals("1\t6\t2", run(() -> EvbevoSeqFinderClient.main(new String[] {"-h", "offline", "-s", SEQUENCES[0], "-R"})).trim());

        // Long options in --name=value form work like the short ones. With -A both listed hits
        // score 381.0 at 100.00 identity.
        String aligned = run(() -> EvbevoSeqFinderClient.main(new String[] {"--server=offline", "--queryseq=" + SEQUENCES[0], "-A"}));
        assertEquals(Arrays.asList("381.0", "381.0"), values(aligned, "sw-score"));
        assertEquals(Arrays.asList("100.00", "100.00"), values(aligned, "sw-identity"));
    }

    @Test
    public void taxonomyTreeReadsPathsFromStandardInputOrAFile() throws Exception
    {
        // Two dot-separated taxonomy paths, one per line, sharing their first three nodes.
        String paths = "131567.2759.33154.33208.7711.40674.9604.9606\n131567.2759.33154.4751\n";
        // System.in is replaced by the paths and put back in finally, so later code sees the real
        // standard input even if main throws.
        InputStream saved = System.in;
        String tree;
        try {
            System.setIn(new ByteArrayInputStream(paths.getBytes("UTF-8")));
            tree = run(() -> GenRETaxonomyTree.main(new String[] {"-h", "offline"}));
        } finally {
            System.setIn(saved);
        }
        // The tree opens at the shared root with HIR 1 and an empty SPACE.
        assertTrue(tree, tree.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CATS>\n  <CAT HIR=\"1\" SPACE=\"\" id=\"131567\">"));
        List<String> names = values(tree, "CAT_DESCR");
        // Sorted because only the set of descriptions is checked. Nine names are the nine distinct
        // nodes: eight on the first path plus one more on the second.
        Collections.sort(names);
        assertEquals(Arrays.asList("Chordata", "Eukaryota", "Fungi", "Hominidae", "Homo sapiens", "Mammalia", "Metazoa",
                "Opisthokonta", "cellular organisms"), names);
        // Whitespace between tags is removed so nested elements match as one string. The
        // eighth-level node has HIR 8 and a SPACE of 14 dots, where the root has none.
        assertTrue(tree, tree.replaceAll(">\\s+<", "><").contains("<CAT HIR=\"8\" SPACE=\"..............\" id=\"131567.2759.33154.33208.7711.40674.9604.9606\">"
                + "<CAT_DESCR>Homo sapiens</CAT_DESCR><CAT_RANK>species</CAT_RANK></CAT>"));

        // Both paths are relative to the working directory. With -i and -o nothing goes to
        // standard output, and the file must hold exactly the text printed above.
        File in = new File("taxonomy-paths.txt");
        File out = new File("taxonomy-tree.xml");
        Files.write(in.toPath(), paths.getBytes("UTF-8"));
        assertEquals("", run(() -> GenRETaxonomyTree.main(new String[] {"-h", "offline", "-i", in.getPath(), "-o", out.getPath()})));
        assertEquals(tree, new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void proteomHomologsGivesOneResultPerProteinOfTheOrganism() throws Exception
    {
        // Each protein of organism 1 is queried with hits limited to organism 2, and each
        // protein's result is a separate XML document.
        String results = run(() -> EvbevoProteomHomologsClient.main(new String[] {"-h", "offline", "-o", "1", "-l", "2"}));
        // The output starts with an XML declaration, so splitting on it leaves an empty first
        // piece. Four pieces are therefore three proteins, and the loop starts at 1.
        String[] perProtein = results.split("<\\?xml");
        assertEquals(4, perProtein.length);
        for (int i = 1; i < perProtein.length; i++) {
            String title = values(perProtein[i], "title").get(0);
            // The hit order depends on the protein: CYC_HUMAN's best hit in organism 2 is 4, the
            // others' is 1.
            String expected = title.equals("CYC_HUMAN") ? "[4, 1]" : "[1, 4]";
            assertEquals(title, expected, values(perProtein[i], "hit-sequence-id").toString());
        }
        // an organism without sequences has no proteins to query
        assertEquals("", run(() -> EvbevoProteomHomologsClient.main(new String[] {"-h", "offline", "-o", "99"})));
    }
}

/*
 * Builds, once per JVM, a small EVBEVO database in the working directory from the constant tables
 * below: Berkeley DB B-tree files of tab-joined strings, one binary hitfile per sequence from
 * BLOSUM62 Smith-Waterman alignments against every sequence, seqfinder word indexes, and the
 * configuration file that points at them. The same align() settings give the hitfile scores and
 * score(), so tests can recompute an expected score. run() and values() capture a program's
 * standard output and pull element texts out of the XML it prints.
 */
package de.norvatro.mips.evbevo;

import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jaligner.Alignment;
import jaligner.SmithWatermanGotoh;
import jaligner.matrix.Matrix;
import jaligner.matrix.MatrixLoader;

import org.evbevo.lib.seqfinder.SeqFinder;

/**
 * Writes a small EVBEVO database into the tests' working directory (target/test-run): the
 * Berkeley DB files, the hitfiles of an all-against-all Smith-Waterman run, the seqfinder index
 * and an etc/evbevo.xml pointing at them. Every test class calls create() before any project
 * class reads etc/evbevo.xml; the folder stays after the build for trying the programs.
 */
public final class TestDatabase
{
    /**
     * Also written to the configuration as matrixpath, so the server loads the same matrix file as
     * the fixture.
     */
    public static final String MATRICES = "/usr/share/jaligner/jaligner/matrix/matrices";

    /**
     * Sequence 1, and also the first 76 residues of sequence 6.
     */
    public static final String UBIQUITIN = "MQIFVKTLTGKTITLEVEPSDTIENVKAKIQDKEGIPPDQQRLIFAGKQLEDGRTLSDYNIQKESTLHLVLRLRGG";

    /** Sequences; the sequence id is the index plus one. */
    public static final String[] SEQUENCES = {
        UBIQUITIN,
        "MQIFVKTLTGKTITLEVESSDTIDNVKSKIQDKEGIPPDQQRLIFAGKQLEDGRTLSDYNIQKESTLHLVLRLRGG",
        "MGDVEKGKKIFIMKCSQCHTVEKGGKHKTGPNLHGLFGRKTGQAPGYSYTAANKNKGIIWGEDTLMEYLENPKKYIPGTKMIFVGIKKKEERADLIAYLKKATNE",
        "MGDVEKGKKIFVQKCAQCHTVEKGGKHKTGPNLHGLFGRKTGQAAGFSYTDANKNKGITWGEDTLMEYLENPKKYIPGTKMIFAGIKKKGERADLIAYLKKATNE",
        "MTEFKAGSAKKGATLFKTRCLQCHTVEKGGPHKVGPNLHGIFGRHSGQAEGYSYTDANIKKNVLWDENNMSEYLTNPKKYIPGTKMAFGGLKKEKDRNDLITYLKKACE",
        UBIQUITIN + "IIEPSLRQLAQKYNCDKMICRKCYARLHPRAVNCRKKKCGHTNNLRPKKKVK",
    };

    /** Title, description, organism id, sequence id. */
    public static final String[][] PROTEINS = {
        {"UBB_HUMAN", "Polyubiquitin-B", "1", "1"},
        {"UBB_MOUSE", "Polyubiquitin-B", "2", "1"},
        {"P0CG47", "Polyubiquitin-B", "313", "1"},
        {"UBI4_YEAST", "Polyubiquitin", "3", "2"},
        {"CYC_HUMAN", "Cytochrome c", "1", "3"},
        {"P99999", "Cytochrome c", "313", "3"},
        {"CYC_MOUSE", "Cytochrome c, somatic", "2", "4"},
        {"CYC1_YEAST", "Cytochrome c iso-1", "3", "5"},
        {"RL40_HUMAN", "Ubiquitin-60S ribosomal protein L40", "1", "6"},
    };

    /** Organism id, then the organism.txt fields, then the proteome size. */
    public static final String[][] ORGANISMS = {
        {"1", "9606", "Homo sapiens", "human", "ENSEMBL", "2026-01-01", "9", "0", "1", "20000"},
        {"2", "10090", "Mus musculus", "mouse", "ENSEMBL", "2026-01-01", "9", "0", "1", "22000"},
        {"3", "4932", "Saccharomyces cerevisiae", "baker's yeast", "SGD", "2026-01-01", "5", "0", "2", "6000"},
        {"313", "1", "SwissProt", "UniProtKB/Swiss-Prot", "UNIPROT", "2026-01-01", "9", "1", "3", "570000"},
    };

    /** NCBI taxonomy node, parent, rank, scientific name. */
    public static final String[][] TAXONOMY = {
        {"1", "1", "no rank", "root"},
        {"131567", "1", "no rank", "cellular organisms"},
        {"2759", "131567", "superkingdom", "Eukaryota"},
        {"33154", "2759", "no rank", "Opisthokonta"},
        {"33208", "33154", "kingdom", "Metazoa"},
        {"7711", "33208", "phylum", "Chordata"},
        {"40674", "7711", "class", "Mammalia"},
        {"9604", "40674", "family", "Hominidae"},
        {"9606", "9604", "species", "Homo sapiens"},
        {"63221", "9606", "subspecies", "Homo sapiens neanderthalensis"},
        {"10066", "40674", "family", "Muridae"},
        {"10090", "10066", "species", "Mus musculus"},
        {"4751", "33154", "kingdom", "Fungi"},
        {"4890", "4751", "phylum", "Ascomycota"},
        {"4891", "4890", "class", "Saccharomycetes"},
        {"4893", "4891", "family", "Saccharomycetaceae"},
        {"4932", "4893", "species", "Saccharomyces cerevisiae"},
    };

    /**
     * Used both as the minimum score when splitting sequences and in the index file names.
     */
    public static final int SEQFINDER_MINSCORE = 40;

    /**
     * Guarded by the synchronized create(), so the files are built once, however many test classes
     * call it.
     */
    private static boolean created = false;

    private TestDatabase()
    {
    }

    /**
     * The old db and hitfiles folders are deleted first, so ids and records come only from the
     * current tables.
     */
    public static synchronized void create() throws Exception
    {
        if (created) {
            return;
        }
        File top = new File("").getAbsoluteFile();
        File db = new File(top, "db");
        File hitfiles = new File(top, "hitfiles");
        delete(db);
        delete(hitfiles);
        new File(db, "seqfinder").mkdirs();
        new File(top, "etc").mkdirs();

        Matrix matrix = MatrixLoader.load(MATRICES + "/BLOSUM62");
        Map<String, String> sequence = new TreeMap<String, String>();
        Map<String, String> byMd5 = new TreeMap<String, String>();
        Map<String, String> byCrc64 = new TreeMap<String, String>();
        for (int i = 0; i < SEQUENCES.length; i++) {
            String id = String.valueOf(i + 1);
            String md5 = md5(SEQUENCES[i]);
            String crc64 = crc64(SEQUENCES[i]);
            // The self score is stored as the third field of the sequence record, after md5 and
            // length.
            int selfscore = (int) align(SEQUENCES[i], SEQUENCES[i], matrix).getScore();
            sequence.put(id, md5 + "\t" + SEQUENCES[i].length() + "\t" + selfscore + "\t" + SEQUENCES[i] + "\t-\t" + crc64);
            byMd5.put(md5, id);
            // The crc64() result is upper case, but the index is keyed in lower case.
            byCrc64.put(crc64.toLowerCase(), id);
            writeHitfile(hitfiles, i + 1, matrix);
        }
        write(db, "sequence.txt", sequence);
        write(db, "sequence_by_md5.txt", byMd5);
        write(db, "sequence_by_crc64.txt", byCrc64);

        Map<String, String> byTitle = new TreeMap<String, String>();
        Map<String, String> aggregated = new TreeMap<String, String>();
        Map<String, String> organismsOfSequence = new TreeMap<String, String>();
        Map<String, String> sequencesOfOrganism = new TreeMap<String, String>();
        Map<String, String> fulltext = new TreeMap<String, String>();
        for (String[] protein : PROTEINS) {
            // The key joins title and organism id, as in "CYC_MOUSE 2" mapping to sequence 4.
            byTitle.put(protein[0] + " " + protein[2], protein[3]);
            append(aggregated, protein[3], protein[0] + "\t" + protein[1] + "\t" + protein[2]);
            append(organismsOfSequence, protein[3], protein[2]);
            append(sequencesOfOrganism, protein[2], protein[3]);
            for (String word : (protein[0] + " " + protein[1]).toUpperCase().split("[^A-Z0-9]+")) {
                // Words shorter than three letters are skipped, as is a sequence already listed
                // for the word; a new word's value is null, which can never contain a tab-framed
                // id. For example, "CYC_HUMAN Cytochrome c" gives CYC, HUMAN and CYTOCHROME, and
                // P99999 then adds no second 3 under CYTOCHROME.
                if (word.length() >= 3 && !("\t" + fulltext.get(word) + "\t").contains("\t" + protein[3] + "\t")) {
                    append(fulltext, word, protein[3]);
                }
            }
        }
        write(db, "protein_by_title.txt", byTitle);
        write(db, "protein.aggregated.txt", aggregated);
        write(db, "sequence_organism.aggregated.txt", organismsOfSequence);
        write(db, "sequence_by_organism.aggregated.txt", sequencesOfOrganism);
        write(db, "fulltextindex.txt", fulltext);

        Map<String, String> organism = new TreeMap<String, String>();
        Map<String, String> proteomSize = new TreeMap<String, String>();
        // A header record keyed "organism_id", naming the fields of the records below.
        organism.put("organism_id", "ncbi_tax_node\tname\tdescr\tsource_db\tlast_update\tvalid\tcollection_type\tsource");
        for (String[] o : ORGANISMS) {
            // Fields 1 to 8 only: the proteome size in field 9 goes to its own database.
            organism.put(o[0], String.join("\t", Arrays.copyOfRange(o, 1, 9)));
            proteomSize.put(o[0], o[9]);
        }
        write(db, "organism.txt", organism);
        write(db, "proteom_size.txt", proteomSize);
        Map<String, String> source = new TreeMap<String, String>();
        source.put("1", "Ensembl\thttps://www.ensembl.org/id/%i");
        source.put("2", "SGD\thttps://www.yeastgenome.org/locus/%i");
        source.put("3", "UniProtKB\thttps://www.uniprot.org/uniprot/%i");
        write(db, "protein_source.txt", source);

        Map<String, String> node = new TreeMap<String, String>();
        Map<String, String> children = new TreeMap<String, String>();
        Map<String, String> names = new TreeMap<String, String>();
        children.put("parent_node", "child_nodes");
        for (String[] t : TAXONOMY) {
            node.put(t[0], t[1] + "\t" + t[2]);
            // The root node 1 is its own parent and is not listed as its own child.
            if (!t[0].equals(t[1])) {
                append(children, t[1], t[0]);
            }
            append(names, t[0], t[3] + "\t\tscientific name");
        }
        // a common name listed first, which the scientific name must win against
        names.put("9606", "human\t\tcommon name\t" + names.get("9606"));
        write(db, "ncbi_tax_node.txt", node);
        write(db, "ncbi_tax_node.aggregated.txt", children);
        write(db, "ncbi_tax_name.aggregated.txt", names);

        writeSeqfinderIndex(new File(db, "seqfinder"));

        try (FileWriter config = new FileWriter(new File(top, "etc/evbevo.xml"))) {
            // The gap penalties 10 and 0.5 are the values align() uses.
            config.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<evbevo>\n"
                    + "  <database><flatfiledir>" + db + "</flatfiledir></database>\n"
                    + "  <hitfiles><path>" + hitfiles + "</path></hitfiles>\n"
                    + "  <computation>\n    <matrix_k>0.109</matrix_k>\n    <matrix_lambda>0.242</matrix_lambda>\n"
                    + "    <matrixpath>" + MATRICES + "</matrixpath>\n    <matrix>BLOSUM62</matrix>\n"
                    + "    <gap_open>10</gap_open>\n    <gap_extent>0.5</gap_extent>\n  </computation>\n</evbevo>\n");
        }
        created = true;
    }

    public static Alignment align(String sequence1, String sequence2, Matrix matrix)
    {
        // Gap open 10 and gap extension 0.5, with the given matrix.
        return SmithWatermanGotoh.align(new jaligner.Sequence(sequence1), new jaligner.Sequence(sequence2), matrix, 10f, 0.5f);
    }

    /** The score of the stored hit of query against hit, from the same alignment the hitfiles hold. */
    public static int score(int query, int hit) throws Exception
    {
        // Loads the matrix again on each call.
        return (int) align(SEQUENCES[query - 1], SEQUENCES[hit - 1], MatrixLoader.load(MATRICES + "/BLOSUM62")).getScore();
    }

    /** All hits of one sequence in 19-byte records, best score first. */
    private static void writeHitfile(File hitfiles, int query, Matrix matrix) throws IOException
    {
        List<int[]> hits = new ArrayList<int[]>();
        for (int i = 0; i < SEQUENCES.length; i++) {
            Alignment a = align(SEQUENCES[query - 1], SEQUENCES[i], matrix);
            int length = a.getSequence1().length;
            int start1 = a.getStart1() + 1;
            int start2 = a.getStart2() + 1;
            // The length is the aligned length of sequence 1, gaps included; each end is the start
            // plus the length less that sequence's gaps, minus one. A self-hit of the 76-residue
            // ubiquitin gives start 1, length 76, no gaps and end 76, with identity 76*1000/76 =
            // 1000.
            hits.add(new int[] {i + 1, (int) a.getScore(), a.getIdentity() * 1000 / length, a.getSimilarity() * 1000 / length,
                length, start1, start1 + length - a.getGaps1() - 1, start2, start2 + length - a.getGaps2() - 1});
        }
        // Every sequence, the query included, is aligned, so each hitfile holds one record per
        // sequence.
        hits.sort((x, y) -> y[1] - x[1]);
        String padded = String.format("%010d", query);
        // The zero-padded query id gives one folder per digit for the first seven digits: query 1
        // becomes 0/0/0/0/0/0/0/001.
        File file = new File(hitfiles, padded.substring(0, 7).replaceAll("(.)", "$1/") + padded.substring(7));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int[] h : hits) {
                int score = h[1];
                // Each record is 19 bytes: the hit id in 4 bytes, the score in 20 bits, identity
                // and similarity in 10 bits each (at most 1023, enough for 1000 per mille), then
                // six 16-bit fields, all big-endian.
                out.write(new byte[] {(byte) (h[0] >> 24), (byte) (h[0] >> 16), (byte) (h[0] >> 8), (byte) h[0],
                    (byte) (score >> 12), (byte) (score >> 4), (byte) ((score & 0xf) << 4 | h[2] >> 6),
                    (byte) ((h[2] & 0x3f) << 2 | h[3] >> 8), (byte) h[3],
                    (byte) (h[4] >> 8), (byte) h[4], (byte) (h[5] >> 8), (byte) h[5], (byte) (h[6] >> 8), (byte) h[6],
                    (byte) (h[7] >> 8), (byte) h[7], (byte) (h[8] >> 8), (byte) h[8]});
            }
        }
    }

    /** One index file per word prefix of two letters: word -> space-separated sequence ids. */
    private static void writeSeqfinderIndex(File dir) throws Exception
    {
        SeqFinder splitter = new SeqFinder("BLOSUM62");
        Map<String, Map<String, String>> files = new TreeMap<String, Map<String, String>>();
        for (int i = 0; i < SEQUENCES.length; i++) {
            // Each word's first two characters choose its index file, and ids of sequences sharing
            // a word are joined with spaces.
            for (Object word : splitter.splitSequence(SEQUENCES[i], SEQFINDER_MINSCORE)) {
                String prefix = ((String) word).substring(0, 2);
                Map<String, String> index = files.computeIfAbsent(prefix, p -> new TreeMap<String, String>());
                index.merge((String) word, String.valueOf(i + 1), (a, b) -> a + " " + b);
            }
        }
        for (Map.Entry<String, Map<String, String>> file : files.entrySet()) {
            // write() appends ".db", giving names such as 40-XX-BLOSUM62.index.db.
            write(dir, SEQFINDER_MINSCORE + "-" + file.getKey() + "-BLOSUM62.index", file.getValue());
        }
    }

    private static void append(Map<String, String> map, String key, String value)
    {
        // The first value for a key is stored as is; later ones are appended after a tab, in call
        // order.
        map.merge(key, value, (a, b) -> a + "\t" + b);
    }

    private static void write(File dir, String name, Map<String, String> pairs) throws Exception
    {
        DatabaseConfig config = new DatabaseConfig();
        config.setAllowCreate(true);
        config.setType(DatabaseType.BTREE);
        // Keys and values are stored as UTF-8 bytes.
        Database database = new Database(new File(dir, name + ".db").getPath(), null, config);
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            database.put(null, new DatabaseEntry(pair.getKey().getBytes(StandardCharsets.UTF_8)),
                    new DatabaseEntry(pair.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        database.close();
    }

    public static String md5(String sequence) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(sequence.getBytes(StandardCharsets.US_ASCII));
        // Padded to 32 lower-case hex digits, since BigInteger drops leading zeros.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The SWISS-PROT CRC64 (ISO 3309 polynomial) in upper-case hex. */
    public static String crc64(String sequence)
    {
        long crc = 0;
        for (byte b : sequence.getBytes(StandardCharsets.US_ASCII)) {
            long part = (crc ^ b) & 0xff;
            for (int j = 0; j < 8; j++) {
                // Shifts the low byte eight times, applying the polynomial whenever a 1 bit
                // leaves.
                part = (part & 1) != 0 ? (part >>> 1) ^ 0xd800000000000000L : part >>> 1;
            }
            crc = part ^ (crc >>> 8);
        }
        return String.format("%016X", crc);
    }

    private static void delete(File file)
    {
        // listFiles() gives null for a plain file or a missing path, so these are deleted
        // directly, and folders are emptied first.
        File[] inside = file.listFiles();
        if (inside != null) {
            for (File f : inside) {
                delete(f);
            }
        }
        file.delete();
    }

    /** Runs a program's main and returns what it printed on standard output. */
    public static String run(ThrowingRunnable program) throws Exception
    {
        // Output is captured by swapping the global System.out, and the old stream is put back in
        // finally even if the program throws.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString("UTF-8");
    }

    /** The values of one element in document order, e.g. every hit-sequence-id of a result. */
    public static List<String> values(String xml, String element)
    {
        List<String> values = new ArrayList<String>();
        // Matches only elements written exactly as <name> with no attributes and text containing
        // no '<'.
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    public interface ThrowingRunnable
    {
        void run() throws Exception;
    }
}

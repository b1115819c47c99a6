/*
 * Runs the retrieval client offline through OfflineProgramsTest.retrieval to pin down how options
 * shape the hit search. It covers an E-value cap turning into a score threshold, a full count when
 * quick search is off, minimum validity choosing the organisms, and the error or fallback on bad
 * input. The last test drives CmdLineParser directly with well-formed and wrong arguments.
 */
package de.norvatro.mips.evbevo.client;

import static de.norvatro.mips.evbevo.TestDatabase.values;
import static de.norvatro.mips.evbevo.client.OfflineProgramsTest.retrieval;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.norvatro.mips.evbevo.TestDatabase;
import de.norvatro.mips.evbevo.lib.CmdLineParser;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the hit searches rest on, seen through the retrieval program, and its option parser.
 */
public class RetrievalRulesTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        TestDatabase.create();
    }

    @Test
    public void maxEvalueBecomesTheScoreThresholdOfTheQuickSearch() throws Exception
    {
        // 1e-40 over 105 residues and 612000 proteins allows scores from 445 on, so the hitfile
        // is read only down to the mouse hit (522)
        String capped = retrieval("-f", "3", "-E", "1e-40", "-N", "10");
        // Only two hits are shown although -N allows ten, and total-hits is unknown because
        // reading stopped early.
        assertEquals(Arrays.asList("2"), values(capped, "displayed-hits"));
        assertEquals(Arrays.asList("3", "4"), values(capped, "hit-sequence-id"));
        assertEquals(Arrays.asList("unknown"), values(capped, "total-hits"));
    }

    @Test
    public void withoutQuickSearchEveryHitIsCountedAndFilteredOneByOne() throws Exception
    {
        // -C disables quick search, so total-hits counts all four hits. Each hit is then filtered
        // on its own, and with -O 100 only hits 3 and 4 are kept.
        String counted = retrieval("-f", "3", "-C", "-O", "100");
        assertEquals(Arrays.asList("4"), values(counted, "total-hits"));
        assertEquals(Arrays.asList("disabled"), values(counted, "quicksearch"));
        assertEquals(Arrays.asList("3", "4"), values(counted, "hit-sequence-id"));
    }

    @Test
    public void minimumValidityDecidesWhichOrganismsAreSearched() throws Exception
    {
        // Validity 0 admits every organism, so hits 5 and 2 join the four default hits. With
        // validity 6 the count field reads 3.
        assertEquals(Arrays.asList("3", "4", "5", "1", "2", "6"), values(retrieval("-f", "3", "-V", "0"), "hit-sequence-id"));
        assertEquals(Arrays.asList("3"), values(retrieval("-f", "3", "-V", "6"), "count"));
        // an organism list that the validity empties searches no organism, not all of them
        String none = retrieval("-f", "3", "-l", "3", "-V", "6");
        assertEquals(Arrays.asList("Search by given organism list"), values(none, "searchtyp"));
        // The count of searched organisms is 0 and no hit appears, though the search type still
        // names the list.
        assertEquals(Arrays.asList("0"), values(none, "count"));
        assertEquals(Collections.emptyList(), values(none, "hit-sequence-id"));
    }

    @Test
    public void unknownQueryGivesAnErrorAndABadCollectionListSearchesAll() throws Exception
    {
        // An MD5 with no stored sequence and a title paired with an organism that lacks it both
        // end in the same one-line error, not an XML result.
        assertEquals("ERROR: No sequence found for given query options.", retrieval("-m", "00000000000000000000000000000000").trim());
        assertEquals("ERROR: No sequence found for given query options.", retrieval("-t", "CYC_HUMAN", "-o", "2").trim());
        // "0, 1" does not parse, so the search falls back to all organisms
        String fallback = retrieval("-f", "3", "-c", "0, 1");
        assertEquals(Arrays.asList("Search all organisms"), values(fallback, "searchtyp"));
        // The fallback gives exactly the hits of a query with no organism option at all.
        assertEquals(values(retrieval("-f", "3"), "hit-sequence-id"), values(fallback, "hit-sequence-id"));
    }

    @Test
    public void optionParserReadsShortAndLongFormsAndRejectsMistakes() throws Exception
    {
        CmdLineParser parser = new CmdLineParser();
        // Each option has a short letter and a long name, and its type decides how the value is
        // parsed and what getOptionValue returns.
        CmdLineParser.Option server = parser.addStringOption('h', "server");
        CmdLineParser.Option id = parser.addIntegerOption('f', "queryid");
        CmdLineParser.Option raw = parser.addBooleanOption('R', "oraw");
        CmdLineParser.Option title = parser.addStringOption('t', "querytitle");
        // "extra" is kept aside and parsing goes on past it. After "--" every argument, -t
        // included, is left unparsed, so title stays null.
        parser.parse(new String[] {"--server=offline", "-f", "3", "extra", "--oraw", "--", "-t"});
        assertEquals("offline", parser.getOptionValue(server));
        assertEquals(Integer.valueOf(3), parser.getOptionValue(id));
        // Read twice to show that reading a value does not consume it.
        assertEquals(Integer.valueOf(3), parser.getOptionValue(id));
        assertEquals(Boolean.TRUE, parser.getOptionValue(raw));
        assertNull(parser.getOptionValue(title));
        assertArrayEquals(new String[] {"extra", "-t"}, parser.getRemainingArgs());

        // Each case must throw OptionException: an unknown option, non-integer values in long and
        // short form, a string option without its value, and a value given to a boolean.
        for (String[] wrong : new String[][] {{"-x"}, {"--queryid=three"}, {"-f", "3.5"}, {"-h"}, {"--oraw=yes"}}) {
            try {
                parser.parse(wrong);
                fail("accepted " + Arrays.toString(wrong));
            } catch (CmdLineParser.OptionException expected) {
                // the clients print its message and the usage
            }
        }
    }
}

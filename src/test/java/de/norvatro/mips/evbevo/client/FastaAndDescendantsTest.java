/*
 * Checks two behaviours against the shared test database. A FASTA query, a header line followed by
 * the third sequence split over two lines, resolves to stored sequence 3 with Unix or Windows line
 * ends. Organism lookups on a taxonomy node leave the child nodes reported for that node
 * unchanged.
 */
package de.norvatro.mips.evbevo.client;

import static de.norvatro.mips.evbevo.TestDatabase.SEQUENCES;
import static de.norvatro.mips.evbevo.TestDatabase.values;
import static de.norvatro.mips.evbevo.client.OfflineProgramsTest.retrieval;
import static org.junit.Assert.assertEquals;

import de.norvatro.mips.evbevo.OrganismSession;
import de.norvatro.mips.evbevo.TaxonomySession;
import de.norvatro.mips.evbevo.TestDatabase;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FASTA text as files and shells give it, and descendant lists that organism queries leave alone.
 */
public class FastaAndDescendantsTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        // The database has to exist before the retrieval client or either session is used.
        TestDatabase.create();
    }

    @Test
    public void fastaQueryWithEitherLineEndFindsTheSequence() throws Exception
    {
        // Breaks the sequence after 60 residues, so the query has two sequence lines. Expecting id
        // 3 shows the lines are joined back into one sequence before the lookup.
        String lines = SEQUENCES[2].substring(0, 60) + "\n" + SEQUENCES[2].substring(60) + "\n";
        assertEquals(Arrays.asList("3"), values(retrieval("-s", ">sp|P99999|CYC_HUMAN Cytochrome c\n" + lines), "query-sequence-id"));
        // The same lines with CRLF ends and a header of only the entry name, so carriage returns
        // must not end up in the sequence.
        assertEquals(Arrays.asList("3"), values(retrieval("-s", ">CYC_HUMAN\r\n" + lines.replace("\n", "\r\n")), "query-sequence-id"));
    }

    @Test
    public void organismQueryLeavesTheDescendantsOfTheNodeAlone() throws Exception
    {
        TaxonomySession taxonomy = new TaxonomySession();
        OrganismSession organisms = new OrganismSession();
        // The child list is read before and after two identical organism lookups. Equal results
        // show that the lookups leave the descendants alone.
        assertEquals("63221", taxonomy.getAllChildNodesString(9606));
        assertEquals("1", organisms.getOrganismsStringByTaxonomy(9606));
        assertEquals("1", organisms.getOrganismsStringByTaxonomy(9606));
        assertEquals("63221", taxonomy.getAllChildNodesString(9606));
    }
}

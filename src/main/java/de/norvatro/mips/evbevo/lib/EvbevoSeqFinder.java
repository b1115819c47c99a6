package de.norvatro.mips.evbevo.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import jaligner.Alignment;
import jaligner.matrix.Matrix;
import jaligner.Sequence;
import jaligner.SmithWatermanGotoh;
import jaligner.formats.Format;
import jaligner.formats.Pair;
import jaligner.matrix.MatrixLoader;
import org.evbevo.lib.seqfinder.SeqFinder;

public class EvbevoSeqFinder
{
    private static final DecimalFormat coord_format = new DecimalFormat(" ########0");
    private static final DecimalFormat percent_format = new DecimalFormat("0.00");

    // a class for logging, get the instance for this class
    private static final Logger log = Logger.getLogger("EvbevoSeqFinder");
    // a class for obtaining configuration data, get the instance for this class
    private static final Config config = new Config("etc/evbevo.xml");
    // a hashtable that stores all opened index files
    private Hashtable indexfiles;
    // a hashtable that stores the SeqFinders
    private Hashtable seqfinders;
    // the types of indices
    String indextypes[];
    // a class used to obtain sequences from the database, get the instance for this class
    private DbSequence db_sequences;
    // a class used when performing fulltext searches, get the instance
    private DbProtein db_protein;
    // a class to obtain the organism information, get the instance for this class
    private DbOrganism db_organisms;
    // init: parts from sequence
    private int prefix_length = 2;

    // definitions to implement the singleton design pattern
    private static volatile EvbevoSeqFinder ourInstance;

    /**
     * Lazy singleton using double-checked locking on the class object; ourInstance is volatile, so
     * no thread sees a partly built instance.
     */
    public static EvbevoSeqFinder getInstance() {
        if (ourInstance == null) {
            synchronized (EvbevoSeqFinder.class) {
                if (ourInstance == null) {
                    ourInstance = new EvbevoSeqFinder();
                }
            }
        }
        return ourInstance;
    }

    /**
     * The constructor opens all index files, so the first getInstance call carries the cost of the
     * startup I/O.
     */
    private EvbevoSeqFinder()
    {
        // get instances for the database access
        db_sequences = DbSequence.getInstance();
        db_protein = DbProtein.getInstance();
        db_organisms = DbOrganism.getInstance();

        openindexfiles();
    }

    /**
     * perform a fulltext query in protein titles and descriptions
     */
    public synchronized String findFulltext(String fulltextline)
    {
        // string buffer that constructs the output
        StringBuffer result = new StringBuffer();

        Set seqIDs = findFulltextSet(fulltextline);

        // merge the set of results into a TAB-delimited list
        Iterator seqIDs_it = seqIDs.iterator();
        while (seqIDs_it.hasNext())
        {
            Integer seqID = (Integer) seqIDs_it.next();

            if (result.length() > 0)
            {
                result.append("\t");
            }
            result.append(seqID);
        }

        return result.toString();
    }

    /**
     * Returns the ids of sequences whose protein texts match every searchable word of the query.
     */
    private Set findFulltextSet(String fulltextline)
    {
        // the search results
        Set seqIDs = new HashSet();

        // replace all non letters and digits by spaces, otherwise the search might not return any
        // results since filtering these special characters is messy
        StringBuffer cleaned_fulltextline = new StringBuffer(fulltextline.length());
        char fulltextline_chars[] = fulltextline.toCharArray();

        for (int i = 0; i < fulltextline_chars.length; i++)
        {
            char next_char = fulltextline_chars[i];

            if (Character.isLetter(next_char) || Character.isDigit(next_char))
            {
                cleaned_fulltextline.append(Character.toUpperCase(next_char));
            }
            else
            {
                cleaned_fulltextline.append(' ');
            }
        }
        // split(" ") keeps empty tokens between consecutive separators, e.g. "A  B" gives ["A",
        // "", "B"]. Empty tokens are skipped by the length checks below.
        String fulltextwords[] = cleaned_fulltextline.toString().split(" ");

        // intersect the results of the words from the query, except for the first searched word
        boolean first_search = true;
        for (int i = 0; i < fulltextwords.length; i++)
        {
            String fulltextword = fulltextwords[i];

            // combine a short word with the following word into one search term
            if ((fulltextword.length() > 0) && (fulltextword.length() < 3)
                    && (i + 1 < fulltextwords.length))
            {
                fulltextword = fulltextword + "-" + fulltextwords[i + 1];
            }

            // filter out words that are shorter than three characters
            if (fulltextword.length() >= 3)
            {
                String seqIdString = db_protein.getSeqIDsByFulltextWord(fulltextword);

                try
                {
                    String seqIdString_parts[] = seqIdString.split("\t");
                    Set filteredseqIDs = new HashSet();
                    for (int j = 0; j < seqIdString_parts.length; j++)
                    {
                        if (seqIdString_parts[j].length() > 0)
                        {
                            Integer seqID = Integer.valueOf(seqIdString_parts[j]);

                            // and results of queries
                            if (first_search || seqIDs.contains(seqID))
                            {
                                filteredseqIDs.add(seqID);
                            }
                        }
                    }
                    seqIDs = filteredseqIDs;
                    first_search = false;
                }
                catch (Exception e)
                {
                    log.error("Error parsing fulltext search results: " + e.getMessage());
                }
            }
        }

        // If every word is shorter than three characters and cannot be combined, no search runs
        // and the result is empty.
        return seqIDs;
    }

    /**
     * Builds a paged XML result for a fulltext query. Only hits with at least one protein that
     * passes the organism filters count towards maxresults.
     */
    public synchronized String findFulltextXML(String fulltextline, int startindex, int maxresults,
            int minvalid, Set organisms)
    {
        // create a new XML file
        Document Doc = new Document();

        // this is the root of the XML document
        Element Eresult = new Element("result");

        // this element contains the parameters
        Element Eparameters = new Element("parameters");

        // add the query-phrase
        Element EQueryPhrase = new Element("query-phrase");
        EQueryPhrase.addContent(fulltextline);
        Eparameters.addContent(EQueryPhrase);
        Eresult.addContent(Eparameters);

        // add the maximum number of results
        Element EMaxresults = new Element("maxresults");
        EMaxresults.addContent(String.valueOf(maxresults));
        Eparameters.addContent(EMaxresults);

        // add the start-index
        Element EStartIndex = new Element("startindex");
        EStartIndex.addContent(String.valueOf(startindex));
        Eparameters.addContent(EStartIndex);

        // add the previous start-index
        if (startindex > 0)
        {
            Element EPStartIndex = new Element("previous-startindex");
            // Clamped at zero so that a start index smaller than the page size still points to the
            // first page.
            EPStartIndex.addContent(String.valueOf(Math.max(0, startindex - maxresults)));
            Eparameters.addContent(EPStartIndex);
        }

        Set seqIDs = findFulltextSet(fulltextline);

        // iterate over all the results
        Iterator seqIDs_it = seqIDs.iterator();

        // display the number of sequences to which we found a match
        Element ENHits = new Element("number-hits");
        ENHits.addContent(String.valueOf(seqIDs.size()));
        Eparameters.addContent(ENHits);


        int counter = 0;
        int n_hits = 0;
        while (seqIDs_it.hasNext())
        {
            int hit_seqid = ((Integer) seqIDs_it.next()).intValue();
            // counter counts raw ids in set iteration order, including hits later dropped by the
            // organism filter, so startindex pages over unfiltered ids. HashSet order is not
            // stable across result sets.
            if ((counter >= startindex) && (n_hits < maxresults))
            {
                // add a new hit
                Element Ehit = new Element("hit");

                // add the sequence-id of the result
                // add the hit-sequence-id
                Element Ehitseqid = new Element("hit-sequence-id");
                Ehitseqid.addContent(String.valueOf(hit_seqid));
                Ehit.addContent(Ehitseqid);

                // get the data of the hit sequence
                String hit_sequence_data = db_sequences.getSeqData(hit_seqid);

                // add the hit-sequence-md5
                Element Ehitmd5 = new Element("hit-sequence-md5");
                // getSeqData is read as a tab-separated row: field 0 is the md5, 1 the length, 2
                // the self score, 3 the residues and 5 the crc64. Field 4 is not used here.
                Ehitmd5.addContent(hit_sequence_data.split("\t")[0]);
                Ehit.addContent(Ehitmd5);

                // add the hit-sequence-crc64
                Element Ehitcrc64 = new Element("hit-sequence-crc64");
                Ehitcrc64.addContent(hit_sequence_data.split("\t")[5]);
                Ehit.addContent(Ehitcrc64);

                // add the hit-sequence-length
                Element Ehitlength = new Element("hit-sequence-length");
                Ehitlength.addContent(hit_sequence_data.split("\t")[1]);
                Ehit.addContent(Ehitlength);

                // add the hit-sequence-selfscore
                Element Ehitselfscore = new Element("hit-sequence-selfscore");
                Ehitselfscore.addContent(hit_sequence_data.split("\t")[2]);
                Ehit.addContent(Ehitselfscore);

                // add the hit-sequence
                Element Ehitsequence = new Element("hit-sequence");
                Ehitsequence.addContent(hit_sequence_data.split("\t")[3]);
                Ehit.addContent(Ehitsequence);

                // add all the proteins at this sequence
                int n_proteins = addProteins(hit_seqid, Ehit, minvalid, organisms);
                if (n_proteins > 0)
                {
                    // add the completed hit to the result file
                    Eresult.addContent(Ehit);
                    n_hits++;
                }

                // The next page starts right after the last id examined. The tag is only written
                // when the page filled up and more ids remain.
                if ((n_hits == maxresults) && seqIDs_it.hasNext())
                {
                    // add the next start-index
                    Element ENextStartIndex = new Element("next-startindex");
                    // Example: with startindex 0 and a page filled at the 12th id examined
                    // (counter 11), the next page starts at 12.
                    ENextStartIndex.addContent(String.valueOf(counter + 1));
                    Eparameters.addContent(ENextStartIndex);
                    break;
                }
            }

            counter++;

        }

        // now set the root element of the XML file
        Doc.setRootElement(Eresult);

        return Doc2String(Doc);
    }

    /**
     * Perform a search for a given sequence
     */
    public synchronized String findSequence(String sequence)
    {
        StringBuffer result = new StringBuffer();

        Collection seqIDSets = findSequenceSet(sequence);

        // merge the set of results into a TAB-delimited list
        Iterator seqIDSets_it = seqIDSets.iterator();
        while (seqIDSets_it.hasNext())
        {
            Set seqIDs = (Set) seqIDSets_it.next();

            Iterator seqIDs_it = seqIDs.iterator();
            while (seqIDs_it.hasNext())
            {
                Integer seqID = (Integer) seqIDs_it.next();

                if (result.length() > 0)
                {
                    result.append("\t");
                }
                result.append(seqID);
            }
        }

        return result.toString();
    }

    /**
     * Perform a search for a given sequence.
     */
    private Collection findSequenceSet(String sequence)
    {
        Collection seqIDs = new ArrayList(4);

        // add four sets to differentiate between the different results:
        // [0] identical sequences
        // [1] sequences that contain the query sequence
        // [2] sequences that are contained in the query sequence
        // [3] other similar sequences
        Set equalSeqIDs = new HashSet();
        seqIDs.add(equalSeqIDs);
        Set containingSeqIDs = new HashSet();
        seqIDs.add(containingSeqIDs);
        Set containedSeqIDs = new HashSet();
        seqIDs.add(containedSeqIDs);
        Set similarSeqIDs = new HashSet();
        // The insertion order of these four sets matters, because findSequenceXML maps the first,
        // second and third positions to identical, containing and contained. Anything after the
        // third becomes similar.
        seqIDs.add(similarSeqIDs);

        // indextypes is sorted in descending minscore order, so the first index type that produces
        // any lookup result wins and the rest are never tried.
        for (int i = 0; i < indextypes.length; i++)
        {
            // get the indextype
            String indextype = indextypes[i];
            String minscorestring = "";

            try
            {
                // split the identifier of the indextype
                String indextype_parts[] = indextype.split("-");

                // get the minscore
                minscorestring = indextype_parts[0];
                int minscore = Integer.parseInt(minscorestring);

                // get the matrix
                String matrix = indextype_parts[1];

                // get the seqfinder for this particular matrix
                SeqFinder seqfinder = (SeqFinder) seqfinders.get(matrix);

                // get all sequence chunks to look for
                Set seqparts = seqfinder.splitSequence(sequence, minscore);

                // did we find some sequences with this algorithm?
                boolean seqs_found = false;

                // now iterate over all of the sequence segments that could be searched for
                Iterator seqparts_it = seqparts.iterator();
                while (seqparts_it.hasNext())
                {
                    String seqpart = (String) seqparts_it.next();

                    // the filename of the indexfile to look for that sequence
                    String indexfilename = minscorestring + "-"
                            + seqpart.substring(0, prefix_length) + "-" + matrix;

                    // retrieve the indexfile with the given filename
                    DbAccess indexfile = (DbAccess) indexfiles.get(indexfilename);

                    if (indexfile != null)
                    {
                        // look up the sequence segment
                        String result = indexfile.get(seqpart);

                        if (result != null)
                        {
                            seqs_found = true;
                            // An index value is a space-separated list of sequence ids.
                            String resultparts[] = result.split(" ");

                            // classify each hit
                            for (int j = 0; j < resultparts.length; j++)
                            {
                                try
                                {
                                    Integer hit_seqid = Integer.valueOf(resultparts[j]);

                                    String hit_sequence = db_sequences.getSeqData(hit_seqid).split(
                                            "\t")[3];
                                    // The hit is upper-cased but the query is not, so the equality
                                    // and containment tests are case-sensitive on the query side.
                                    hit_sequence = hit_sequence.toUpperCase();

                                    // is it an exact match?
                                    if (sequence.equals(hit_sequence))
                                    {
                                        equalSeqIDs.add(hit_seqid);
                                    }
                                    // does the hit contain the query?
                                    else if ((hit_sequence.indexOf(sequence) >= 0))
                                    {
                                        containingSeqIDs.add(hit_seqid);
                                    }
                                    else if ((sequence.indexOf(hit_sequence) >= 0))
                                    {
                                        containedSeqIDs.add(hit_seqid);
                                    }
                                    else
                                    {
                                        similarSeqIDs.add(hit_seqid);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    // ignore errors caused by faulty index files
                                }
                            }
                        }
                    }
                }

                // Stopping here means a less strict index type is only tried when every segment of
                // a stricter one found nothing.
                if (seqs_found)
                {
                    return seqIDs;
                }
            }
            catch (NumberFormatException e)
            {
                log.error("Could not use indextype due to the non-standard naming: "
                        + indextype);
            }
        }

        return seqIDs;

    }

    /**
     * Perform a search for a given sequence and create an XML file of the results.
     */
    public synchronized String findSequenceXML(String sequence, boolean p_alignments, int minvalid,
            Set organisms)
    {
        // create a new XML file
        Document Doc = new Document();

        // this is the root of the XML document
        Element Eresult = new Element("result");

        // this element contains the parameters
        Element Eparameters = new Element("parameters");

        // add the query-sequence
        Element EQuerySequence = new Element("query-sequence");
        EQuerySequence.addContent(sequence);
        Eparameters.addContent(EQuerySequence);

        Eresult.addContent(Eparameters);

        Collection seqIDSets = findSequenceSet(sequence);

        // iterate over the result classes
        Iterator seqIDSets_it = seqIDSets.iterator();
        int set_counter = 0;
        while (seqIDSets_it.hasNext())
        {
            // get the result set for this class
            set_counter++;
            Set seqIDs = (Set) seqIDSets_it.next();

            // we don't need empty lists
            if (!seqIDs.isEmpty())
            {
                // create the class
                Element EResultClass;
                switch (set_counter)
                {
                case 1:
                    EResultClass = new Element("identical-sequences");
                    break;

                case 2:
                    EResultClass = new Element("containing-sequences");
                    break;

                case 3:
                    EResultClass = new Element("contained-sequences");
                    break;

                default:
                    EResultClass = new Element("similar-sequences");
                    break;
                }

                // iterate over all hits in this class
                Iterator seqIDs_it = seqIDs.iterator();
                while (seqIDs_it.hasNext())
                {
                    int hit_seqid = ((Integer) seqIDs_it.next()).intValue();

                    // add a new hit
                    Element Ehit = new Element("hit");

                    // add the sequence-id of the result
                    // add the hit-sequence-id
                    Element Ehitseqid = new Element("hit-sequence-id");
                    Ehitseqid.addContent(String.valueOf(hit_seqid));
                    Ehit.addContent(Ehitseqid);

                    // now get the other data
                    String hit_sequence_data = db_sequences.getSeqData(hit_seqid);

                    // add the hit-sequence-md5
                    Element Ehitmd5 = new Element("hit-sequence-md5");
                    Ehitmd5.addContent(hit_sequence_data.split("\t")[0]);
                    Ehit.addContent(Ehitmd5);

                    // add the hit-sequence-crc64
                    Element Ehitcrc64 = new Element("hit-sequence-crc64");
                    Ehitcrc64.addContent(hit_sequence_data.split("\t")[5]);
                    Ehit.addContent(Ehitcrc64);

                    // add the hit-sequence-length
                    Element Ehitlength = new Element("hit-sequence-length");
                    Ehitlength.addContent(hit_sequence_data.split("\t")[1]);
                    Ehit.addContent(Ehitlength);

                    // add the hit-sequence-selfscore
                    Element Ehitselfscore = new Element("hit-sequence-selfscore");
                    Ehitselfscore.addContent(hit_sequence_data.split("\t")[2]);
                    Ehit.addContent(Ehitselfscore);

                    // add the sequence
                    Element Ehitsequence = new Element("hit-sequence");
                    Ehitsequence.addContent(hit_sequence_data.split("\t")[3]);
                    Ehit.addContent(Ehitsequence);

                    // get an SW alignment, if the option is selected
                    if (p_alignments)
                    {
                        try
                        {
                            Format format = new Pair();

                            // The matrix and gap penalties are reread from config for every hit.
                            // The absolute value is taken so that the penalties are always passed
                            // as positive numbers.
                            Matrix m = MatrixLoader.load(config.get_configvalue("computation",
                                    "matrixpath")
                                    + File.separator + config.get_configvalue("computation",
                                            "matrix"));

                            float o = Math.abs(Float.parseFloat(config.get_configvalue(
                                    "computation", "gap_open")));
                            float e = Math.abs(Float.parseFloat(config.get_configvalue(
                                    "computation", "gap_extent")));
                            Sequence swseq1 = new Sequence(sequence.toUpperCase(), "query",
                                    "Your query sequence", 1);
                            Sequence swseq2 = new Sequence(hit_sequence_data.split("\t")[3]
                                    .toUpperCase(), String.valueOf(hit_seqid),
                                    "EVBEVO sequence " + String.valueOf(hit_seqid), 1);
                            Alignment alignment = SmithWatermanGotoh.align(swseq1, swseq2, m, o, e);

                            // add the score
                            Element Ealignment_score = new Element("sw-score");
                            Ealignment_score.addContent(String.valueOf(alignment.getScore()));
                            Ehit.addContent(Ealignment_score);

                            // add the identity percentage
                            Element Ealignment_identity = new Element("sw-identity");
                            Ealignment_identity.addContent(percent_format
                                    .format(100.0F * alignment.getIdentity()
                                            / alignment.getMarkupLine().length));
                            Ehit.addContent(Ealignment_identity);

                            // add the similarity percentage
                            Element Ealignment_similarity = new Element("sw-similarity");
                            Ealignment_similarity.addContent(percent_format
                                    .format(100.0F * alignment.getSimilarity()
                                            / alignment.getMarkupLine().length));
                            Ehit.addContent(Ealignment_similarity);

                            // add the offset of the query sequence
                            Element Ealignment_seq1offset = new Element("alignment-seq1offset");
                            Ealignment_seq1offset.addContent(String.valueOf(alignment.getStart1()));
                            Ehit.addContent(Ealignment_seq1offset);

                            // add the query sequence
                            Element Ealignment_sequence1 = new Element("alignment-sequence1");
                            Ealignment_sequence1.addContent(String.valueOf(alignment.getSequence1()));
                            Ehit.addContent(Ealignment_sequence1);

                            // add the markup
                            Element Ealignment_markup = new Element("alignment-markup");
                            Ealignment_markup.addContent(String.valueOf(alignment.getMarkupLine()));
                            Ehit.addContent(Ealignment_markup);

                            // add the offset of the hit
                            Element Ealignment_seq2offset = new Element("alignment-seq2offset");
                            Ealignment_seq2offset.addContent(String.valueOf(alignment.getStart2()));
                            Ehit.addContent(Ealignment_seq2offset);

                            // add the hit sequence
                            Element Ealignment_sequence2 = new Element("alignment-sequence2");
                            Ealignment_sequence2.addContent(String.valueOf(alignment.getSequence2()));
                            Ehit.addContent(Ealignment_sequence2);

                            // add a pretty alignment
                            Element Ealignment_pretty = new Element("alignment-pretty");
                            Ealignment_pretty.addContent(format.format(alignment));
                            Ehit.addContent(Ealignment_pretty);
                        }
                        catch (Exception e)
                        {
                            log.error("JAligner error: " + e.getMessage());
                        }
                    }

                    // add all the proteins at this sequence
                    int n_proteins = addProteins(hit_seqid, Ehit, minvalid, organisms);
                    if (n_proteins > 0)
                    {
                        // add the completed hit to the result list
                        EResultClass.addContent(Ehit);
                    }
                }

                // add the class to the result
                Eresult.addContent(EResultClass);
            }
        }

        // now set the root element of the XML file
        Doc.setRootElement(Eresult);

        return Doc2String(Doc);
    }

    // a private command to add the proteins at one sequence to the XML result file
    private int addProteins(int hit_seqid, Element Ehit, int minvalid, Set organisms)
    {
        int linepointer = 0;
        String prot_data[];

        int n_proteins = 0;

        try
        {
            prot_data = db_protein.getTitleOrg(hit_seqid).split("\t");
        }
        catch (Exception e)
        {
            // If the lookup fails, the sequence counts as having no proteins, so callers drop the
            // hit.
            return 0;
        }

        // test the organism
        while (prot_data.length >= linepointer + 3)
        {
            // test if the organism is among those that we want to search
            SingleOrganism organism = db_organisms.getOrganism(Integer.valueOf(prot_data[linepointer + 2]));
            boolean display_organism = true;

            // filter the organism based on quality, i.e., based on its valid-field
            if (organism.getValidnr() < minvalid)
            {
                display_organism = false;
            }
            // filter the organism based on the checkboxes the user has checked
            if (organisms != null)
            {
                // is the organism is the set, in this case the organism-id
                if (!organisms.contains(organism.getOrganismID()))
                {
                    display_organism = false;
                }
            }
            // if we should display the link for that organism, then we can add it to the XML
            // document
            if (display_organism)
            {
                n_proteins++;

                // add the protein
                Element EProtein = new Element("protein");
                String protein_id = "";

                // add the title of the protein
                Element Etitle = new Element("title");
                try
                {
                    protein_id = prot_data[linepointer];
                    Etitle.addContent(protein_id);
                }
                catch (Exception ex)
                {
                    // titles with invalid characters are only logged
                    log.error("Protein title contains illegal XML character: " + protein_id);
                }
                EProtein.addContent(Etitle);

                // add the description of the protein
                Element Edesc = new Element("desc");
                try
                {
                    Edesc.addContent(prot_data[linepointer + 1]);
                }
                catch (Exception e)
                {
                    // descriptions with invalid characters are replaced by a note
                    Edesc.addContent("illegal XML character");
                }
                EProtein.addContent(Edesc);

                // add the name of the organism
                Element Eorganismname = new Element("organism-name");
                Eorganismname.addContent(organism.getName());
                EProtein.addContent(Eorganismname);

                // add the description of the organism
                Element Eorganismdescr = new Element("organism-descr");
                Eorganismdescr.addContent(organism.getDescr());
                EProtein.addContent(Eorganismdescr);

                // add the source database of the organism
                Element Eorganismsourcedb = new Element("organism-sourcedb");
                Eorganismsourcedb.addContent(organism.getSourceDbName());
                EProtein.addContent(Eorganismsourcedb);

                // add the source type of the organism
                Element Eorganismsource = new Element("organism-source");
                Eorganismsource.addContent(String.valueOf(organism.getSourceType()));
                EProtein.addContent(Eorganismsource);

                // add the source type description of the organism
                Element Eorganismsourcedescr = new Element("organism-source-descr");
                Eorganismsourcedescr.addContent(organism.getSourceDescr());
                EProtein.addContent(Eorganismsourcedescr);

                // get the URL and add it
                String url_template = organism.getURL();
                if (!url_template.equals(""))
                {
                    Element Eurl = new Element("linkout-url");
                    // replaceAll treats its replacement as a regex replacement string, so a "$" or
                    // "\" in the name or id has special meaning.
                    Eurl.addContent(url_template.replaceAll("%o", organism.getSourceDbName())
                            .replaceAll("%i", protein_id));
                    EProtein.addContent(Eurl);
                }

                // add the organism ID
                Element Eorganismid = new Element("organism-id");
                Eorganismid.addContent(prot_data[linepointer + 2]);
                EProtein.addContent(Eorganismid);

                // add the ncbi node for this organism
                Element Encbi = new Element("ncbi");
                // add the ncbi ID
                Element Encbiid = new Element("ncbi-id");
                String Sncbiid = String.valueOf(organism.getTaxonomyNode());
                // String.valueOf never returns null, so the ncbi block and the protein are always
                // added. Because of this, n_proteins matches the number of protein elements.
                if (Sncbiid != null)
                {
                    Encbiid.addContent(Sncbiid);
                    Encbi.addContent(Encbiid);

                    // add the other nodes that exist for this
                    SingleTaxnode ranknode = organism.getTaxonomy("superkingdom");
                    if (ranknode != null)
                    {
                        Element id = new Element("id");
                        Element name = new Element("name");
                        id.addContent(String.valueOf(ranknode.getNodeID()));
                        name.addContent(ranknode.getName());
                        Element Esuperkingdom = new Element("superkingdom");
                        Esuperkingdom.addContent(id);
                        Esuperkingdom.addContent(name);
                        Encbi.addContent(Esuperkingdom);
                    }

                    ranknode = organism.getTaxonomy("kingdom");
                    if (ranknode != null)
                    {
                        Element id = new Element("id");
                        Element name = new Element("name");
                        id.addContent(String.valueOf(ranknode.getNodeID()));
                        name.addContent(ranknode.getName());
                        Element Ekingdom = new Element("kingdom");
                        Ekingdom.addContent(id);
                        Ekingdom.addContent(name);
                        Encbi.addContent(Ekingdom);
                    }

                    ranknode = organism.getTaxonomy("phylum");
                    if (ranknode != null)
                    {
                        Element id = new Element("id");
                        Element name = new Element("name");
                        id.addContent(String.valueOf(ranknode.getNodeID()));
                        name.addContent(ranknode.getName());
                        Element Ephylum = new Element("phylum");
                        Ephylum.addContent(id);
                        Ephylum.addContent(name);
                        Encbi.addContent(Ephylum);
                    }

                    ranknode = organism.getTaxonomy("class");
                    if (ranknode != null)
                    {
                        Element id = new Element("id");
                        Element name = new Element("name");
                        id.addContent(String.valueOf(ranknode.getNodeID()));
                        name.addContent(ranknode.getName());
                        Element Eclass = new Element("class");
                        Eclass.addContent(id);
                        Eclass.addContent(name);
                        Encbi.addContent(Eclass);
                    }

                    ranknode = organism.getTaxonomy("species");
                    if (ranknode != null)
                    {
                        Element id = new Element("id");
                        Element name = new Element("name");
                        id.addContent(String.valueOf(ranknode.getNodeID()));
                        name.addContent(ranknode.getName());
                        Element Especies = new Element("species");
                        Especies.addContent(id);
                        Especies.addContent(name);
                        Encbi.addContent(Especies);
                    }

                    EProtein.addContent(Encbi);

                    // add the protein to the hit
                    Ehit.addContent(EProtein);
                }
            }
            linepointer = linepointer + 3;
        }

        return n_proteins;
    }

    /**
     * Open the index files so that we can access them.
     */
    private void openindexfiles()
    {
        // init the hashtables in which the index files and the SeqFinders are stored
        indexfiles = new Hashtable();
        seqfinders = new Hashtable();

        Set indextypeset = new HashSet();

        indextypes = new String[0];

        // create the path to the indices
        String indexfilespath = config.get_configvalue("database", "flatfiledir") + File.separator
                + "seqfinder";

        // create a new filter
        FilenameFilter filter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith("index.db");
            }
        };

        // get all files
        File indexfilesdir = new File(indexfilespath);
        String indexfilenames[] = indexfilesdir.list(filter);
        if (indexfilenames == null)
        {
            return;
        }

        // open all of the index files
        for (int i = 0; i < indexfilenames.length; i++)
        {
            // get the name of the index file
            String filename = indexfilespath + File.separator + indexfilenames[i];

            // remove the .index.db ending
            String complete_file_prefix = indexfilenames[i].replace(".index.db", "");

            // split the prefix into minscore, sequence prefix and matrix
            String file_prefix_parts[] = complete_file_prefix.split("-");

            try
            {
                // get the parts of the filename
                String minscore = file_prefix_parts[0];
                String prefix = file_prefix_parts[1];

                // init
                prefix_length = prefix.length();
                String matrix = file_prefix_parts[2];

                // save the indexfile
                indexfiles.put(complete_file_prefix, new DbAccess(filename.replace(".index.db",
                        ".index")));
                log.info("Indexfile opened: " + filename);

                // store the index type
                indextypeset.add(minscore + "-" + matrix);

                // init the seqfinder for that matrix?
                if (!seqfinders.containsKey(matrix))
                {
                    seqfinders.put(matrix, new SeqFinder(matrix));
                    log.info("New SeqFinder initialized with matrix: " + matrix);
                }

            }
            catch (Exception e)
            {
                log
                        .error("Could not open indexfile due to the non-standard filename: "
                                + filename + " " + e.getMessage());
            }
        }

        // finally store the list of index types sorted from largest to smallest
        indextypes = new String[indextypeset.size()];
        Iterator indextypeset_it = indextypeset.iterator();
        int n_indextype = 0;
        while (indextypeset_it.hasNext())
        {
            String indextype = (String) indextypeset_it.next();
            indextypes[n_indextype] = indextype;
            n_indextype++;
        }
        // sort them by minscore, e.g. 100 before 90
        Arrays.sort(indextypes, Comparator.comparingInt((String indextype) -> Integer.parseInt(indextype.split("-")[0]))
                .thenComparing(Comparator.naturalOrder()).reversed());

    }

    /**
     * A private command to write an XML document into a string.
     */
    private String Doc2String(Document document)
    {
        // define this output to be utf-8
        org.jdom.output.Format xmlformat = org.jdom.output.Format.getRawFormat();
        xmlformat.setEncoding("UTF-8");
        xmlformat.setLineSeparator("\n");

        // process it to the the XML file
        XMLOutputter output = new XMLOutputter(xmlformat);
        String results = output.outputString(document);

        return results;
    }

    public synchronized String getEntryXML(int seqid, int minvalid, Set organisms)
    {// create a new XML file
        Document Doc = new Document();

        // this is the root of the XML document
        Element Eresult = new Element("result");

        // this element contains the parameters
        Element Eparameters = new Element("parameters");

        // add the query-sequence
        Element EQuerySequence = new Element("query-sequenceID");
        EQuerySequence.addContent(String.valueOf(seqid));
        Eparameters.addContent(EQuerySequence);
        Eresult.addContent(Eparameters);

        // add a new hit
        Element Ehit = new Element("hit");

        // add the sequence-id of the result
        // add the hit-sequence-id
        Element Ehitseqid = new Element("hit-sequence-id");
        Ehitseqid.addContent(String.valueOf(seqid));
        Ehit.addContent(Ehitseqid);

        // now get the other data
        String hit_sequence_data = db_sequences.getSeqData(seqid);

        // add the hit-sequence-md5
        Element Ehitmd5 = new Element("hit-sequence-md5");
        Ehitmd5.addContent(hit_sequence_data.split("\t")[0]);
        Ehit.addContent(Ehitmd5);

        // add the hit-sequence-crc64
        Element Ehitcrc64 = new Element("hit-sequence-crc64");
        Ehitcrc64.addContent(hit_sequence_data.split("\t")[5]);
        Ehit.addContent(Ehitcrc64);

        // add the hit-sequence-length
        Element Ehitlength = new Element("hit-sequence-length");
        Ehitlength.addContent(hit_sequence_data.split("\t")[1]);
        Ehit.addContent(Ehitlength);

        // add the hit-sequence-selfscore
        Element Ehitselfscore = new Element("hit-sequence-selfscore");
        Ehitselfscore.addContent(hit_sequence_data.split("\t")[2]);
        Ehit.addContent(Ehitselfscore);

        // add the sequence
        Element Ehitsequence = new Element("hit-sequence");
        Ehitsequence.addContent(hit_sequence_data.split("\t")[3]);
        Ehit.addContent(Ehitsequence);

        // add a pretty sequence
        Element Ehitsequencepretty = new Element("hit-sequence-pretty");
        // The residues are wrapped at 60 per line.
        Ehitsequencepretty.addContent(prettySequence(hit_sequence_data.split("\t")[3], 60));
        Ehit.addContent(Ehitsequencepretty);

        // add all the proteins at this sequence
        int n_proteins = addProteins(seqid, Ehit, minvalid, organisms);
        if (n_proteins > 0)
        {
            // add the completed hit to the result list
            Eresult.addContent(Ehit);
        }

        // now set the root element of the XML file
        Doc.setRootElement(Eresult);

        return Doc2String(Doc);
    }

    public synchronized String alignEntriesXML(int query_seqid, int hit_seqid, int minvalid,
            Set organisms)
    {// create a new XML file
        Document Doc = new Document();

        // this is the root of the XML document
        Element Eresult = new Element("result");

        // this element contains the parameters
        Element Eparameters = new Element("parameters");

        // add the query-sequence id
        Element EQuerySequence = new Element("query-sequence-id");
        EQuerySequence.addContent(String.valueOf(query_seqid));
        Eparameters.addContent(EQuerySequence);

        // get the query sequence
        String query_sequence_data = db_sequences.getSeqData(query_seqid);
        String query_sequence = query_sequence_data.split("\t")[3];

        // add the query-sequence-md5
        Element Equerymd5 = new Element("query-sequence-md5");
        Equerymd5.addContent(query_sequence_data.split("\t")[0]);
        Eparameters.addContent(Equerymd5);

        // add the query-sequence-crc64
        Element Equerycrc64 = new Element("query-sequence-crc64");
        Equerycrc64.addContent(query_sequence_data.split("\t")[5]);
        Eparameters.addContent(Equerycrc64);

        // add the query-sequence-length
        Element Equerylength = new Element("query-sequence-length");
        Equerylength.addContent(query_sequence_data.split("\t")[1]);
        Eparameters.addContent(Equerylength);

        // add the query-sequence-selfscore
        Element Equeryselfscore = new Element("query-sequence-selfscore");
        Equeryselfscore.addContent(query_sequence_data.split("\t")[2]);
        Eparameters.addContent(Equeryselfscore);

        // add the sequence
        Element Equerysequence = new Element("query-sequence");
        Equerysequence.addContent(query_sequence);
        Eparameters.addContent(Equerysequence);

        // add a pretty sequence
        Element Equerysequencepretty = new Element("query-sequence-pretty");
        Equerysequencepretty.addContent(prettySequence(query_sequence, 60));
        Eparameters.addContent(Equerysequencepretty);

        // add the organism of the query
        addProteins(query_seqid, Eparameters, minvalid, organisms);
        Eresult.addContent(Eparameters);

        // add a new hit
        Element Ehit = new Element("hit");

        // add the sequence-id of the result
        // add the hit-sequence-id
        Element Ehitseqid = new Element("hit-sequence-id");
        Ehitseqid.addContent(String.valueOf(hit_seqid));
        Ehit.addContent(Ehitseqid);

        // now get the other data
        String hit_sequence_data = db_sequences.getSeqData(hit_seqid);
        String hit_sequence = hit_sequence_data.split("\t")[3];

        // add the hit-sequence-md5
        Element Ehitmd5 = new Element("hit-sequence-md5");
        Ehitmd5.addContent(hit_sequence_data.split("\t")[0]);
        Ehit.addContent(Ehitmd5);

        // add the hit-sequence-crc64
        Element Ehitcrc64 = new Element("hit-sequence-crc64");
        Ehitcrc64.addContent(hit_sequence_data.split("\t")[5]);
        Ehit.addContent(Ehitcrc64);

        // add the hit-sequence-length
        Element Ehitlength = new Element("hit-sequence-length");
        Ehitlength.addContent(hit_sequence_data.split("\t")[1]);
        Ehit.addContent(Ehitlength);

        // add the hit-sequence-selfscore
        Element Ehitselfscore = new Element("hit-sequence-selfscore");
        Ehitselfscore.addContent(hit_sequence_data.split("\t")[2]);
        Ehit.addContent(Ehitselfscore);

        // add the sequence
        Element Ehitsequence = new Element("hit-sequence");
        Ehitsequence.addContent(hit_sequence);
        Ehit.addContent(Ehitsequence);

        // add a pretty sequence
        Element Ehitsequencepretty = new Element("hit-sequence-pretty");
        Ehitsequencepretty.addContent(prettySequence(hit_sequence, 60));
        Ehit.addContent(Ehitsequencepretty);

        // add all the proteins at this sequence
        int n_proteins = addProteins(hit_seqid, Ehit, minvalid, organisms);

        try
        {
            Format format = new Pair();

            Matrix m = MatrixLoader.load(config.get_configvalue("computation", "matrixpath")
                    + File.separator + config.get_configvalue("computation", "matrix"));

            float o = Math.abs(Float.parseFloat(config
                    .get_configvalue("computation", "gap_open")));
            float e = Math.abs(Float.parseFloat(config.get_configvalue("computation", "gap_extent")));
            Sequence swseq1 = new Sequence(query_sequence.toUpperCase(), String
                    .valueOf(query_seqid), "EVBEVO sequence " + String.valueOf(query_seqid), 1);
            Sequence swseq2 = new Sequence(hit_sequence.toUpperCase(), String.valueOf(hit_seqid),
                    "EVBEVO sequence " + String.valueOf(hit_seqid), 1);
            Alignment alignment = SmithWatermanGotoh.align(swseq1, swseq2, m, o, e);

            // add the score
            Element Ealignment_score = new Element("sw-score");
            Ealignment_score.addContent(String.valueOf(alignment.getScore()));
            Ehit.addContent(Ealignment_score);

            // add the identity percentage
            Element Ealignment_identity = new Element("sw-identity");
            Ealignment_identity.addContent(percent_format
                    .format(100.0F * alignment.getIdentity() / alignment
                            .getMarkupLine().length));
            Ehit.addContent(Ealignment_identity);

            // add the similarity percentage
            Element Ealignment_similarity = new Element("sw-similarity");
            Ealignment_similarity.addContent(percent_format
                    .format(100.0F * alignment.getSimilarity() / alignment
                            .getMarkupLine().length));
            Ehit.addContent(Ealignment_similarity);

            // add the offset of the query sequence
            Element Ealignment_seq1offset = new Element("alignment-seq1offset");
            Ealignment_seq1offset.addContent(String.valueOf(alignment.getStart1()));
            Ehit.addContent(Ealignment_seq1offset);

            // add the query sequence
            Element Ealignment_sequence1 = new Element("alignment-sequence1");
            Ealignment_sequence1.addContent(String.valueOf(alignment.getSequence1()));
            Ehit.addContent(Ealignment_sequence1);

            // add the markup
            Element Ealignment_markup = new Element("alignment-markup");
            Ealignment_markup.addContent(String.valueOf(alignment.getMarkupLine()));
            Ehit.addContent(Ealignment_markup);

            // add the offset of the hit
            Element Ealignment_seq2offset = new Element("alignment-seq2offset");
            Ealignment_seq2offset.addContent(String.valueOf(alignment.getStart2()));
            Ehit.addContent(Ealignment_seq2offset);

            // add the hit sequence
            Element Ealignment_sequence2 = new Element("alignment-sequence2");
            Ealignment_sequence2.addContent(String.valueOf(alignment.getSequence2()));
            Ehit.addContent(Ealignment_sequence2);

            // add a pretty alignment
            Element Ealignment_pretty = new Element("alignment-pretty");
            Ealignment_pretty.addContent(format.format(alignment));
            Ehit.addContent(Ealignment_pretty);
        }
        catch (Exception e)
        {
            log.error("JAligner error: " + e.getMessage());
        }
        // The alignment is computed before this check, so it runs even when the hit is later
        // omitted.
        if (n_proteins > 0)
        {
            // add the completed hit to the result list
            Eresult.addContent(Ehit);
        }

        // now set the root element of the XML file
        Doc.setRootElement(Eresult);

        return Doc2String(Doc);
    }

    /**
     * Formats a sequence into fixed-width lines, each indented by five spaces, with a space after
     * every 10th residue and the end coordinate after every full line. The last line is padded
     * with spaces to the full width, but its coordinate is capped at the real length.
     */
    private String prettySequence(String sequence, int width)
    {
        StringBuffer result = new StringBuffer();

        char seqchars[] = sequence.toCharArray();

        // first, pad the sequence so that the length can be divided by a integer number
        int chars2print = seqchars.length;
        if (chars2print % width != 0)
        {
            // Rounds up to the next multiple of width, e.g. length 125 with width 60 gives 180
            // characters printed, so the padded tail still gets an end coordinate.
            chars2print += (width - seqchars.length % width);
        }

        // append all the stuff
        for (int i = 0; i < chars2print; i++)
        {
            // get the next character
            char seqchar = ' ';
            if (i < seqchars.length)
            {
                seqchar = seqchars[i];
            }

            if (i % width == 0)
            {
                if (i > 0)
                {
                    result.append("\n");
                }
                result.append("     ");
            }
            result.append(seqchar);

            // each line ends with the coordinate, each 10th character is separated by a space
            if ((i + 1) % width == 0)
            {
                // For the padded last line this shows the true sequence length, e.g. 125 rather
                // than 180, because of the min.
                result.append(coord_format.format(Math.min(i + 1, seqchars.length)));
            }
            else if ((i + 1) % 10 == 0)
            {
                result.append(" ");
            }
        }

        return result.toString();
    }

}

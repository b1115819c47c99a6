/*
 * Parses command-line options into fields. connect then picks either in-process session objects
 * (host "offline") or remote beans looked up over JNDI, and the offline flag it sets steers every
 * later call. main asks the protein service for all protein titles of the query organism. For each
 * title, get_result resolves it to a sequence id, fetches hits with the first database filter that
 * yields output (or all hits), optionally applies an XSL stylesheet, and prints one result to
 * stdout. connect must run before the other methods, because they use the beans or sessions it
 * creates.
 */
package de.norvatro.mips.evbevo.client;

import de.norvatro.mips.evbevo.Protein;
import de.norvatro.mips.evbevo.ProteinHome;
import de.norvatro.mips.evbevo.ProteinSession;
import de.norvatro.mips.evbevo.EvbevoRetrieval;
import de.norvatro.mips.evbevo.EvbevoRetrievalHome;
import de.norvatro.mips.evbevo.EvbevoRetrievalSession;
import de.norvatro.mips.evbevo.lib.CmdLineParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Command-line client that looks up every protein of one organism and prints, for each, its
 * homolog hits from the EVBEVO retrieval service. It works either remotely or in-process.
 */
public class EvbevoProteomHomologsClient {

	/**
	 * Remote retrieval bean, set by connect only when the host is not "offline"; evbevo_offline
	 * plays the same role otherwise.
	 */
	EvbevoRetrieval evbevo;
	Protein protein;
	
	/**
	 * In-process counterparts of evbevo and protein, created and initialised with ejbCreate by
	 * connect in offline mode.
	 */
	EvbevoRetrievalSession evbevo_offline;
	ProteinSession protein_offline;
	
	/**
	 * Start timestamp in milliseconds, taken only when debug is on; time2 is the end, and their
	 * difference is reported on stderr.
	 */
	private long time1;

	private long time2;
	
	/**
	 * Set by connect; get_result and getProteinTitles use it to choose between the *_offline
	 * sessions and the remote beans.
	 */
	private boolean offline;

	//========================================

	// server options
	private String s_host;
	
	// query options
	private int q_sequenceorg;
	
	// database options
	private String d_organisms;
	/**
	 * 0 means no taxonomy filter: get_result runs the taxonomy query only when d_taxinclude is
	 * non-zero, and d_taxexclude is passed only together with it.
	 */
	private int d_taxinclude;
	private int d_taxexclude;
	/**
	 * Empty string means no collection filter; otherwise the comma-separated list is passed
	 * unchanged to the service.
	 */
	private String d_collections;
	
	// output options
	private int o_maxhits;
	private int o_minscore;
	private double o_maxeval;
	/**
	 * Defaults to 6, or to 0 when an organism list is given without -V (see the constructor).
	 */
	private int o_minvalid;
	/**
	 * Passed to the service negated, so -C sends false for that argument.
	 */
	private boolean o_counthits;
	private boolean o_sequences;
	private boolean o_alignments;
	/**
	 * When set, get_result fetches raw hits and skips all database filters and the XSL step.
	 */
	private boolean o_rawhitdata;

	// xml options
	private String o_xsltransform;
	
	// other options
	private boolean o_debug;

	/**
	 * Registers each option with CmdLineParser, parses args and copies every value into the
	 * fields, with a default when an option is absent. Three problems print usage and end the
	 * process with status 2: no arguments at all, an OptionException from parsing, or leftover
	 * non-option arguments.
	 */
	public EvbevoProteomHomologsClient(String[] args) {

		CmdLineParser parser = new CmdLineParser();

		// server options
		CmdLineParser.Option server = parser.addStringOption('h', "server");
		
		// query options
		CmdLineParser.Option queryorgid = parser.addIntegerOption('o', "queryorgid");
		
		// database options
		CmdLineParser.Option dbtaxinclude = parser.addIntegerOption('i', "dbtaxinclude");
		CmdLineParser.Option dbtaxexclude = parser.addIntegerOption('e', "dbtaxexclude");
		CmdLineParser.Option dborgs = parser.addStringOption('l', "dborgs");
		CmdLineParser.Option dbcollections = parser.addStringOption('c', "dbcollections");
		
		// search options
		CmdLineParser.Option omaxhits = parser.addIntegerOption('N', "omaxhits");
		CmdLineParser.Option ominscore = parser.addIntegerOption('O', "ominscore");
		CmdLineParser.Option omaxeval = parser.addStringOption('E', "omaxeval");
		CmdLineParser.Option ominvalid = parser.addIntegerOption('V', "ominvalid");
		CmdLineParser.Option ocounthits = parser.addBooleanOption('C', "ocount");
		CmdLineParser.Option osequences = parser.addBooleanOption('S', "osequences");
		CmdLineParser.Option oalignments = parser.addBooleanOption('A', "oalignments");
		CmdLineParser.Option orawhitdata = parser.addBooleanOption('R', "oraw");
		
		// XML options
		CmdLineParser.Option oxsltransform = parser.addStringOption('X', "oxsl");
		
		// other options
		CmdLineParser.Option odebug = parser.addBooleanOption('D', "debug");
		
		// An empty command line is rejected before parsing, so running without options shows usage
		// rather than using all defaults.
		if(args.length == 0) {
			printUsage();
			System.exit(2);
		}

		try {
			parser.parse(args);
		}
		catch ( CmdLineParser.OptionException e ) {
			System.err.println(e.getMessage());
			printUsage();
			System.exit(2);
		}
		
		// Check whether there are only options and no junk
		String[] otherArgs = parser.getRemainingArgs();
		// The stray arguments are listed on stdout, while the usage text goes to stderr.
		if (otherArgs.length > 0) {
			System.out.println("Invalid arguments: ");
			for (int i = 0; i < otherArgs.length; i++) {
				System.out.println(otherArgs[i]);
			}
			this.printUsage();
			System.exit(2);
		}

		// Assemble server and port options
		if(parser.getOptionValue(server) == null)
			this.s_host = "10.152.30.107:1099";
		else
			this.s_host = (String)parser.getOptionValue(server);

		// Assemble query options
		if(parser.getOptionValue(queryorgid) == null)
			this.q_sequenceorg = 0;
		else
			this.q_sequenceorg = (Integer)parser.getOptionValue(queryorgid);
		
		// Assemble database and taxonomy options
		if(parser.getOptionValue(dbtaxinclude) == null)
			this.d_taxinclude = 0;
		else
			this.d_taxinclude = (Integer)parser.getOptionValue(dbtaxinclude);
		
		if(parser.getOptionValue(dbtaxexclude) == null)
			this.d_taxexclude = 0;
		else
			this.d_taxexclude = (Integer)parser.getOptionValue(dbtaxexclude);
		
		if(parser.getOptionValue(dborgs) == null)
			this.d_organisms = "";
		else
			this.d_organisms = (String)parser.getOptionValue(dborgs);
		
		if(parser.getOptionValue(dbcollections) == null)
			this.d_collections = "";
		else
			this.d_collections = (String)parser.getOptionValue(dbcollections);
		
		// Assemble output options
		if(parser.getOptionValue(omaxhits) == null)
			this.o_maxhits = 0;
		else
			this.o_maxhits = (Integer)parser.getOptionValue(omaxhits);
		
		if(parser.getOptionValue(ominscore) == null)
			this.o_minscore = 0;
		else
			this.o_minscore = (Integer)parser.getOptionValue(ominscore);
		
		// The value is read as a string and parsed as a double, so "1e-10" is upper-cased to
		// "1E-10" and yields 1.0E-10. A non-numeric value throws NumberFormatException out of the
		// constructor, because only OptionException is caught above. When the option is absent the
		// value is 0.
		if(parser.getOptionValue(omaxeval) == null)
			this.o_maxeval = 0;
		else
			this.o_maxeval = Double.parseDouble(((String)parser.getOptionValue(omaxeval)).toUpperCase());
		
		// The organism check reads d_organisms, which is assigned above, so this block must stay
		// after the -l handling.
		if(parser.getOptionValue(ominvalid) == null) {
			this.o_minvalid = 6;
			// if organisms filter options are set minimal validity has to be set to 0
			if(this.d_organisms != "")
				this.o_minvalid = 0;
		}
		else
			this.o_minvalid = (Integer)parser.getOptionValue(ominvalid);
		
		if(parser.getOptionValue(ocounthits) == null)
			this.o_counthits = false;
		else
			this.o_counthits = (Boolean)parser.getOptionValue(ocounthits);
		
		if(parser.getOptionValue(osequences) == null)
			this.o_sequences = false;
		else
			this.o_sequences = (Boolean)parser.getOptionValue(osequences);
		
		if(parser.getOptionValue(oalignments) == null)
			this.o_alignments = false;
		else
			this.o_alignments = (Boolean)parser.getOptionValue(oalignments);
		
		if(parser.getOptionValue(orawhitdata) == null)
			this.o_rawhitdata = false;
		else
			this.o_rawhitdata = (Boolean)parser.getOptionValue(orawhitdata);

		// Empty means no stylesheet; get_result transforms only when this is non-empty and -R is
		// off.
		if(parser.getOptionValue(oxsltransform) == null)
			this.o_xsltransform = "";
		else
			this.o_xsltransform = (String)parser.getOptionValue(oxsltransform);

		if(parser.getOptionValue(odebug) == null)
			this.o_debug = false;
		else
			this.o_debug = (Boolean)parser.getOptionValue(odebug);

	}

	/**
	 * Writes the help text to stderr only; each caller follows it with System.exit(2).
	 */
	private static void printUsage() {
		
		System.err.println("usage: EvbevoClient [SERVER_OPTS] QUERY_OPTS [DB_OPTS] [OUTPUT_OPTS] [XML_OPTS]");
		System.err.println("");

		System.err.println("SERVER_OPTIONS:");
		System.err.println("    Specifies the EJB server hostname and port");
		System.err.println("");
		System.err.println("    -h, --server=HOSTNAME[:PORT]");
		System.err.println("           Hostname or Hostname:Port of the EJB server or \"offline\" for offline usage");
		System.err.println("");
		
		System.err.println("QUERY_OPTIONS:");
		System.err.println("    Specifies the query organism");
		System.err.println("");
		System.err.println("    -o, --queryorgid=PROTEIN_ORGANISM_ID");
		System.err.println("           EVBEVO protein organism ID of the query sequences");
		System.err.println("");
		
		System.err.println("DATABASE_OPTIONS:");
		System.err.println("    Specifies in which organisms and collections should be searched,");
		System.err.println("    by taxonomy IDs or organism IDs or collection types");
		System.err.println("");
		System.err.println("    -i, --dbtaxinclude=INCLUDE_TAXNODE");
		System.err.println("           NCBI taxonomy node ID that includes the organisms");
		System.err.println("");
		System.err.println("    -e, --dbtaxexclude=EXCLUDE_TAXNODE");
		System.err.println("           NCBI taxonomy node ID that should be excluded from the search");
		System.err.println("           only used when within INCLUDE_TAXNODE");
		System.err.println("");
		System.err.println("    -l, --dborgs=ORGANISM_IDS");
		System.err.println("           EVBEVO organism IDs to search in (comma delimited without blanks)");
		System.err.println("");
		System.err.println("    -c, --dbcollections=COLLECTION_TYPES");
		System.err.println("           EVBEVO collection types to search in (comma delimited without blanks)");
		System.err.println("           Collection type 0 marks proteoms, 1 marks collections as SWISSPROT, UNIPROT etc.");
		System.err.println("");
		
		System.err.println("SEARCH_OPTIONS:");
		System.err.println("    Specifies what information and how many hits should be returned");
		System.err.println("");
		System.err.println("    -T, --otitle=TITLE_STRING");
		System.err.println("           A title string for the search result");
		System.err.println("");
		System.err.println("    -N, --omaxhits=MAX_HITS");
		System.err.println("           Maximum number of hits to return");
		System.err.println("");
		System.err.println("    -O, --ominscore=MIN_SCORE");
		System.err.println("           Minimum opt score to return");
		System.err.println("");
		System.err.println("    -E, --omaxeval=MAX_EVAL");
		System.err.println("           Maximum e-Value to return");
		System.err.println("");
		System.err.println("    -V, --ominvalid");
		System.err.println("           Minimum valid ID return (see table organism_validity for");
		System.err.println("           the meaning of organism validities)");
		System.err.println("");
		System.err.println("    -C, --ocount");
		System.err.println("           Count all hits even if they exceed a threshold");
		System.err.println("");
		System.err.println("    -S, --osequences");
		System.err.println("           Includes sequence information (ID, MD5, sequence) into the result");
		System.err.println("");
		System.err.println("    -A, --oalignments");
		System.err.println("           Includes alignment information into the result");
		System.err.println("");
		System.err.println("    -R, --oraw");
		System.err.println("           Output hitfile raw data only.");
		System.err.println("           (Ignores all other database and output options)");
		System.err.println("");
		
		System.err.println("XML_OPTIONS:");
		System.err.println("    Specifies XML postprocessing");
		System.err.println("");
		System.err.println("    -X, --oxsl");
		System.err.println("           Transform output using the given stylesheet file.");
		System.err.println("");
		
		System.err.println("OTHER_OPTIONS:");
		System.err.println("");
		System.err.println("    -D, --debug");
		System.err.println("");
	}
	
	private void connect() {

		// The literal host "offline" selects an in-process EvbevoRetrievalSession and ProteinSession. Remote mode
		// looks up both the EvbevoRetrieval and Protein beans; a failure there is reported and ends the run.
		if (this.s_host.equals("offline")) {
			this.evbevo_offline = new EvbevoRetrievalSession();
			this.protein_offline = new ProteinSession();
			try {
				// Both sessions need ejbCreate before use; a CreateException is printed only in
				// debug mode, and offline mode is still selected.
				evbevo_offline.ejbCreate();
				protein_offline.ejbCreate();
			} catch (CreateException e) {
				if (this.o_debug)
					e.printStackTrace();
			}
			this.offline = true;
		} else {
			try {
				Hashtable props = new Hashtable();
				props.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
				props.put(javax.naming.Context.PROVIDER_URL, new StringBuffer("jnp://").append(this.s_host).toString());
				props.put(javax.naming.Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
				InitialContext initialContext = new InitialContext(props);
	
				// Each home interface is looked up by its JNDI_NAME constant, and create() yields
				// the session bean used for all later calls.
				EvbevoRetrievalHome myEvbevoRetrievalBeanHome = (EvbevoRetrievalHome) initialContext.lookup(EvbevoRetrievalHome.JNDI_NAME);
				this.evbevo = myEvbevoRetrievalBeanHome.create();
				
				ProteinHome myProteinBeanHome = (ProteinHome) initialContext.lookup(ProteinHome.JNDI_NAME);
				this.protein = myProteinBeanHome.create();
			} catch (Exception e) {
				if (this.o_debug)
					e.printStackTrace();
				System.err.println(new StringBuffer("Error connecting evbevo retrieval EJB: ").append(e.getMessage()).toString());
				System.exit(1);
			}
			
			this.offline = false;
		}		
	}

	// returns the XML result and prints timing information to STDERR if debug is enabled
	private String get_result(String query_title) {
		String result = "";

		if (this.o_debug)
			this.time1 = System.currentTimeMillis();

		try {
			
			// The service returns 0 when the title does not resolve to a sequence in
			// q_sequenceorg, and that case produces an error text instead of hits.
			int query_sequence = 0;
			if (this.offline)
				query_sequence = evbevo_offline.getSeqidByTitle(query_title, this.q_sequenceorg);
			else
				query_sequence = evbevo.getSeqidByTitle(query_title, this.q_sequenceorg);
			
			if(query_sequence == 0)
				result = "ERROR: No sequence found for given query options.";
			else if (this.o_rawhitdata) {
				// Raw mode returns early: no database filter, output filter or XSL is applied.
				if (this.offline)
					result = evbevo_offline.getRawHits(query_sequence);
				else
					result = evbevo.getRawHits(query_sequence);
			} else {

				// only one database options is used at a time

				if (this.d_organisms != "") {
					// Each filter runs only while result is still empty, so the first option that
					// yields text wins, in the order organisms, taxonomy node, collection types.
					// Each later option that is set only prints a warning. For example, with -l
					// and -i both given and the organism query returning XML, the taxonomy query
					// is skipped with a warning.
					if (!"".equals(result)) {
						System.err.println("WARNING: more than one database option given! Ignoring organism IDs.");
					} else {
						if (this.offline)
							result = evbevo_offline.getHitsByOrganismList(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.d_organisms, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
						else
							result = evbevo.getHitsByOrganismList(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.d_organisms, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
					}
				}

				if (this.d_taxinclude != 0) {
					if (!"".equals(result)) {
						System.err.println("WARNING: more than one database option given! Ignoring taxonomy nodes.");
					} else {
						if (this.offline)
							result = evbevo_offline.getHitsByTaxTree(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.d_taxinclude, this.d_taxexclude, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
						else
							result = evbevo.getHitsByTaxTree(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.d_taxinclude, this.d_taxexclude, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
					}
				}

				if (this.d_collections != "") {
					if (!"".equals(result)) {
						System.err.println("WARNING: more than one database option given! Ignoring collection types.");
					} else {
						if (this.offline)
							result = evbevo_offline.getHitsByCollectionType(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.d_collections, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
						else
							result = evbevo.getHitsByCollectionType(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.d_collections, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
					}
				}

				// Reached with an empty result when no database option is set, or when every
				// option that was set returned an empty string; all hits are then requested with
				// the same output limits.
				if ("".equals(result)) {
					if (this.offline)
						result = evbevo_offline.getAllHits(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
					else
						result = evbevo.getAllHits(query_title, this.o_maxhits, query_sequence, this.o_minscore, ! this.o_counthits, this.o_minvalid, this.o_maxeval, this.o_sequences, this.o_alignments);
				}
			}
		} catch (Exception e) {
			// A service failure is reported but not rethrown, so result keeps its last value
			// (often empty) and is still timed, transformed and returned.
			if (this.o_debug)
				e.printStackTrace();
			
			System.err.println(new StringBuffer("Error connecting evbevo retrieval EJB: ").append(e.getMessage()).toString());
		}

		if (this.o_debug) {
			this.time2 = System.currentTimeMillis();
			// The millisecond difference is rounded, then divided by 1000 as a float to give
			// seconds, e.g. 2345 ms prints 2.345.
			System.err.println(new StringBuffer("Result retrieved in ").append((float)Math.round(this.time2-this.time1)/1000).append(" seconds.").toString());
		}

		// The stylesheet file is loaded anew on every call, that is once per protein in main. On a
		// stylesheet or transformation error the message goes to stderr and the untransformed
		// result is returned.
		if (this.o_xsltransform != "" && ! this.o_rawhitdata) {
			StringWriter transformed_result = new StringWriter();
			try {
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer(new StreamSource(this.o_xsltransform));
				transformer.transform(new StreamSource(new StringReader(result)), new StreamResult(transformed_result));
				result = transformed_result.toString();
			} catch ( TransformerConfigurationException e1 ) {
				System.err.println(new StringBuffer("XSL stylesheet error: ").append(e1.getMessage()).toString());
			} catch ( TransformerException e2 ) {
				System.err.println(new StringBuffer("XSL transformation error: ").append(e2.getMessage()).toString());
			}
		}

		return result;
	}
	
	/**
	 * Returns the protein titles for q_sequenceorg from whichever protein service connect chose;
	 * on any exception it prints the error and returns null.
	 */
	private Collection getProteinTitles() {
		
		try {
			if (this.offline)
				return this.protein_offline.getProtsByOrg(this.q_sequenceorg);
			else
				return this.protein.getProtsByOrg(this.q_sequenceorg);
		} catch (Exception e) {
			if (this.o_debug)
				e.printStackTrace();
			
			System.err.println(new StringBuffer("Error connecting evbevo retrieval EJB: ").append(e.getMessage()).toString());
		}
		
		return null;
	}
	
	/**
	 * Call order matters: the constructor parses options, connect picks the backend and creates
	 * the beans, and only then can titles and results be fetched.
	 */
	public static void main(String[] args) {
		EvbevoProteomHomologsClient client = new EvbevoProteomHomologsClient(args);
		
		// connect to the EJB server
		client.connect();

		Collection proteins = client.getProteinTitles();
		// Each element is cast to String and passed to get_result, so one result block is printed
		// per protein, in the collection's iteration order.
		Iterator proteins_it = proteins.iterator();
		while(proteins_it.hasNext()) {
			String query_title = (String)proteins_it.next();
			System.out.println(client.get_result(query_title));
		}
	}

}

/*
 * Runs one sequence-hit lookup from the command line and prints the result text to standard
 * output. The constructor parses the arguments into option fields, with defaults for anything not
 * given. connect() then picks either a locally created session or a remote bean found by naming
 * lookup, and records the choice in offline. get_result() turns the query options into a sequence
 * ID, picks one search method from the database options, and optionally runs the returned text
 * through an XSL stylesheet. main() calls these three steps in that order, because get_result()
 * depends on the offline flag and the handle that connect() sets.
 */
package de.norvatro.mips.evbevo.client;

import de.norvatro.mips.evbevo.EvbevoRetrieval;
import de.norvatro.mips.evbevo.EvbevoRetrievalHome;
import de.norvatro.mips.evbevo.EvbevoRetrievalSession;
import de.norvatro.mips.evbevo.lib.CmdLineParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This is the  client class for evbevo retrieval operations via command line.
 *
 */
public class EvbevoRetrievalCommandLineClient {

    /**
     * evbevo is the remote handle, used when offline is false.
     */
    EvbevoRetrieval evbevo;
    /**
     * evbevo_offline is the local session, used when the server option is "offline".
     */
    EvbevoRetrievalSession evbevo_offline;

    /**
     * Wall-clock millisecond stamps taken at the start and end of get_result(), only when debug
     * output is on; their difference is the reported retrieval time.
     */
    private long time1;
    private long time2;


    // misc switches
    private boolean offline;


    // connection options
    private String s_host;


    // query options
    private String q_md5;
    private String q_crc64;
    /**
     * Zero stands for "no sequence ID given", and get_result() treats a zero ID as not yet
     * resolved.
     */
    private int    q_sequenceid;
    private String q_sequence;
    private String  q_sequencetitle;
    /**
     * Used only together with q_sequencetitle; a title lookup needs both a title and a nonzero
     * organism ID.
     */
    private int    q_sequenceorg;


    // database options
    private String  d_organisms;
    /**
     * Zero means no taxonomy filter; the exclude node is passed only inside the taxonomy-tree
     * search, alongside the include node.
     */
    private int     d_taxinclude;
    private int     d_taxexclude;
    private String  d_collections;


    // output/search options
    private String  o_title;
    /**
     * Zero defaults are passed unchanged to the retrieval calls; this client gives them no meaning
     * of its own.
     */
    private int     o_maxhits;
    private int     o_minscore;
    private double  o_maxeval;
    private int     o_minvalid;
    private boolean o_counthits;
    private boolean o_sequences;
    private boolean o_alignments;
    /**
     * When set, only raw hit data is fetched, and the database options, most output options and
     * the XSL step are skipped.
     */
    private boolean o_rawhitdata;
    private boolean o_debug;

    // command-line specific options
    private String  o_xsltransform;


	/**
	 * This is the constructor for the EvbevoClient.
	 *
	 * It parses the command line arguments.
	 *
	 * @param args The command line arguments.
	 */
    public EvbevoRetrievalCommandLineClient(String[] args) {

    	// A new parser per client; every option below must be registered before parse() runs.
    	CmdLineParser parser = new CmdLineParser();

    	// initialize options and bind them to the parser
    	CmdLineParser.Option server            = parser.addStringOption('h', "server");
    	CmdLineParser.Option querymd5          = parser.addStringOption('m', "querymd5");
    	CmdLineParser.Option querycrc64        = parser.addStringOption('r', "querycrc64");
    	CmdLineParser.Option queryid           = parser.addIntegerOption('f', "queryid");
    	CmdLineParser.Option queryseq          = parser.addStringOption('s', "queryseq");
    	CmdLineParser.Option querytitle        = parser.addStringOption('t', "querytitle");
    	CmdLineParser.Option queryorgid        = parser.addIntegerOption('o', "queryorgid");
    	CmdLineParser.Option dbtaxinclude      = parser.addIntegerOption('i', "dbtaxinclude");
    	CmdLineParser.Option dbtaxexclude      = parser.addIntegerOption('e', "dbtaxexclude");
    	CmdLineParser.Option dborgs            = parser.addStringOption('l', "dborgs");
    	CmdLineParser.Option dbcollections     = parser.addStringOption('c', "dbcollections");
    	CmdLineParser.Option otitle            = parser.addStringOption('T', "otitle");
    	CmdLineParser.Option omaxhits          = parser.addIntegerOption('N', "omaxhits");
    	CmdLineParser.Option ominscore         = parser.addIntegerOption('O', "ominscore");
    	// Registered as a string and converted to a double after parsing, so exponent forms such
    	// as "1e-10" can be given.
    	CmdLineParser.Option omaxeval          = parser.addStringOption('E', "omaxeval");
    	CmdLineParser.Option ominvalid         = parser.addIntegerOption('V', "ominvalid");
    	CmdLineParser.Option ocounthits        = parser.addBooleanOption('C', "ocount");
    	CmdLineParser.Option osequences        = parser.addBooleanOption('S', "osequences");
    	CmdLineParser.Option oalignments       = parser.addBooleanOption('A', "oalignments");
    	CmdLineParser.Option orawhitdata       = parser.addBooleanOption('R', "oraw");
      CmdLineParser.Option oxsltransform     = parser.addStringOption('X', "oxsl");
      CmdLineParser.Option odebug            = parser.addBooleanOption('D', "debug");

        // if we have no options, print usage
        if (args.length == 0) {
          // With no arguments at all, usage is printed and the process exits with status 2 before
          // any parsing.
          printUsage();
          System.exit(2);
        }

    	try {
	    	// A malformed option or a bad integer value raises OptionException, which leads to
	    	// usage output and exit status 2.
	    	parser.parse(args);
    	} catch (CmdLineParser.OptionException e) {
    		System.err.println(e.getMessage());
    		printUsage();
    		System.exit(2); // exit code for command line usage error
    	}

        /* Report all arguments the CmdLineParser did not consume */
        String[] otherArgs = parser.getRemainingArgs();
        // Tokens that match no option are echoed one per line, followed by usage and exit status
        // 2.
        if (otherArgs.length > 0) {
          System.out.println("Invalid arguments: ");
          for (int i = 0; i < otherArgs.length; i++) {
            System.out.println(otherArgs[i]);
          }
          printUsage();
          System.exit(2); // exit code for command line usage error
        }

		// Without -h a fixed default host:port is used; the exact string "offline" makes connect()
		// use the local session instead of a remote lookup.
		if (parser.getOptionValue(server) == null) {
			s_host = "10.152.30.107:1099";
		} else {
			s_host = (String) parser.getOptionValue(server);
		}

		if (parser.getOptionValue(querymd5) == null) {
			q_md5 = "";
		} else {
			q_md5 = (String) parser.getOptionValue(querymd5);
		}


		if (parser.getOptionValue(querycrc64) == null) {
			q_crc64 = "";
		} else {
			q_crc64 = (String) parser.getOptionValue(querycrc64);
		}


		// The Integer from the parser is auto-unboxed; leaving the option out keeps the value at
		// zero, which later counts as "no ID given".
		if (parser.getOptionValue(queryid) == null) {
			q_sequenceid = 0;
		} else {
			q_sequenceid =  (Integer) parser.getOptionValue(queryid);
		}


		if (parser.getOptionValue(queryseq) == null) {
			q_sequence = "";
		} else {
			q_sequence = (String) parser.getOptionValue(queryseq);
		}


		if (parser.getOptionValue(querytitle) == null) {
			q_sequencetitle = "";
		} else {
			q_sequencetitle = (String) parser.getOptionValue(querytitle);
		}


		if (parser.getOptionValue(queryorgid) == null) {
			q_sequenceorg = 0;
		} else {
			q_sequenceorg =  (Integer) parser.getOptionValue(queryorgid);
		}


		if (parser.getOptionValue(dbtaxinclude) == null) {
			d_taxinclude = 0;
		} else {
			d_taxinclude =  (Integer) parser.getOptionValue(dbtaxinclude);
		}


		if (parser.getOptionValue(dbtaxexclude) == null) {
			d_taxexclude = 0;
		} else {
			d_taxexclude =  (Integer) parser.getOptionValue(dbtaxexclude);
		}


		if (parser.getOptionValue(dborgs) == null) {
			d_organisms = "";
		} else {
			d_organisms = (String) parser.getOptionValue(dborgs);
		}


		if (parser.getOptionValue(dbcollections) == null) {
			d_collections = "";
		} else {
			d_collections = (String) parser.getOptionValue(dbcollections);
		}


		if (parser.getOptionValue(otitle) == null) {
			o_title = "";
		} else {
			o_title = (String) parser.getOptionValue(otitle);
		}


		if (parser.getOptionValue(omaxhits) == null) {
			o_maxhits = 0;
		} else {
			o_maxhits = (Integer) parser.getOptionValue(omaxhits);
		}


		if (parser.getOptionValue(ominscore) == null) {
			o_minscore = 0;
		} else {
			o_minscore = (Integer) parser.getOptionValue(ominscore);
		}


		if (parser.getOptionValue(omaxeval) == null) {
			o_maxeval = 0;
		} else {
			// Uppercased and then parsed, so "1e-10" becomes "1E-10" and yields 1.0E-10; text that
			// Double.parseDouble rejects throws NumberFormatException out of the constructor.
			o_maxeval = Double.parseDouble( ( (String) parser.getOptionValue(omaxeval) ).toUpperCase() );
		}


		// Without -V the validity floor starts at 6 and may then be lowered by the organism-list
		// check below; an explicit -V value is always used as given.
		if (parser.getOptionValue(ominvalid) == null) {
			o_minvalid = 6;
			if (d_organisms != "") {
				o_minvalid = 0; // if organism IDs for allowed hits are given, allow every validity
			}
		} else {
			o_minvalid = (Integer) parser.getOptionValue(ominvalid);
		}


		// Boolean flags that were not given stay false.
		if (parser.getOptionValue(ocounthits) == null) {
			o_counthits = false;
		} else {
			o_counthits = (Boolean) parser.getOptionValue(ocounthits);
		}


		if (parser.getOptionValue(osequences) == null) {
			o_sequences = false;
		} else {
			o_sequences = (Boolean) parser.getOptionValue(osequences);
		}


		if (parser.getOptionValue(oalignments) == null) {
			o_alignments = false;
		} else {
			o_alignments = (Boolean) parser.getOptionValue(oalignments);
		}


		if (parser.getOptionValue(orawhitdata) == null) {
			o_rawhitdata = false;
		} else {
			o_rawhitdata = (Boolean) parser.getOptionValue(orawhitdata);
		}


		// Holds the stylesheet location passed to StreamSource in get_result(); it stays empty
		// when -X is absent.
		if (parser.getOptionValue(oxsltransform) == null) {
			o_xsltransform = "";
		} else {
			o_xsltransform = (String) parser.getOptionValue(oxsltransform);
		}


		if (parser.getOptionValue(odebug) == null) {
			o_debug = false;
		} else {
			o_debug = (Boolean) parser.getOptionValue(odebug);
		}
    }


	/**
	 * This is the function that displays the command line usage.
	 *
	 * It is called if no commands were given or a parser exception occurred.
	 */
	private static void printUsage() {
        // All usage text goes to standard error, so standard output carries only the result.
        System.err.println("usage: EvbevoClient [SERVER_OPTS] QUERY_OPTS [DB_OPTS] [OUTPUT_OPTS] [XML_OPTS]");
        System.err.println("");

        System.err.println("SERVER_OPTIONS:");
        System.err.println("    Specifies the EJB server hostname and port");
        System.err.println("");

		System.err.println("    -h, --server=HOSTNAME[:PORT]");
		System.err.println("           Hostname or Hostname:Port of the EJB server or \"offline\" for offline usage");
		System.err.println("");

		System.err.println("QUERY_OPTIONS:");
		System.err.println("    Specifies the query sequence by checksum or ID or sequence or title/org");
		System.err.println("");

		System.err.println("    -m, --querymd5=MD5");
		System.err.println("           MD5 Hash of the query sequence");
		System.err.println("");

		System.err.println("    -r, --querycrc64=CRC64");
		System.err.println("           CRC64 Checksum of the query sequence");
		System.err.println("");

		System.err.println("    -f, --queryid=SEQUENCE_ID");
		System.err.println("           EVBEVO sequence ID of the query sequence");
		System.err.println("");

		System.err.println("    -s, --queryseq=SEQUENCE");
		System.err.println("           sequence of the query sequence");
		System.err.println("");

		System.err.println("    -t, --querytitle=PROTEIN_ID");
		System.err.println("           EVBEVO protein ID of the query sequence");
		System.err.println("");

		System.err.println("    -o, --queryorgid=PROTEIN_ORGANISM_ID");
		System.err.println("           EVBEVO protein organism ID of the query sequence");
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


	/**
	 * Must run before get_result(), because it sets offline and exactly one of evbevo or
	 * evbevo_offline.
	 */
	private void connect() {
		// The comparison is exact and case-sensitive, so "Offline" is treated as a host name.
		if (s_host.equals("offline")) {
			evbevo_offline = new EvbevoRetrievalSession();
			// The session is made with new instead of through a container, so its ejbCreate() is
			// called here directly; a CreateException is only printed in debug mode, and offline
			// is still set to true.
			try{evbevo_offline.ejbCreate();}
			catch (CreateException e){
				if (o_debug) {e.printStackTrace();}
			}
			offline = true;
		} else {
			try {
				// Naming environment for the remote lookup: the context factory class, the
				// provider URL and the URL package prefixes.
				Hashtable<String, String>  props = new Hashtable<String, String>();
				props.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
				props.put(Context.PROVIDER_URL, new StringBuffer("jnp://").append(s_host).toString());
				props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

				InitialContext  ctx = new InitialContext(props);

				// The home interface is looked up under its JNDI_NAME constant, and create()
				// returns the remote handle used for every later remote call.
				EvbevoRetrievalHome myEvbevoRetrievalBeanHome = (EvbevoRetrievalHome) ctx.lookup(EvbevoRetrievalHome.JNDI_NAME);
				evbevo = myEvbevoRetrievalBeanHome.create();
			} catch (Exception e) {
				// On any failure evbevo stays null and offline becomes false, so the first remote
				// call in get_result() throws and ends up in that method's catch block.
				if (o_debug) { e.printStackTrace(); }
				System.err.println(new StringBuffer("Error connecting evbevo retrieval EJB: ").append(e.getMessage()).toString());
			}
			offline = false;
		}
	}


	/**
	 * Returns the hit text, an error string, or an empty string if an exception stopped retrieval
	 * before anything was assigned.
	 */
	private String get_result() {

		// time1 is set only in debug mode, matching the debug-only report at the end.
		if( o_debug )
			time1 = System.currentTimeMillis();

		String result = "";
		try {
			// Zero means "not resolved yet"; each lookup below replaces it with the ID returned by
			// the session or bean.
			int query_sequence = 0;
			// A direct sequence ID takes precedence over every other query option.
			if (q_sequenceid != 0) { query_sequence = q_sequenceid; }

			if (q_md5 != "") {
				// The query options are tried in a fixed order: ID, MD5, CRC64, sequence, then
				// title/org. Once a nonzero ID is known, each later option only prints a warning
				// and is skipped.
				if (query_sequence != 0) {
					System.err.println("WARNING: more than one query option given! Ignoring MD5.");
				} else {
					if (offline) { query_sequence = evbevo_offline.getSeqidByMD5(q_md5); }
					else         { query_sequence = evbevo.getSeqidByMD5(q_md5);         }
				}
			}

			if (q_crc64 != "") {
				if (query_sequence != 0) {
					System.err.println("WARNING: more than one query option given! Ignoring CRC64.");
				} else {
					if (offline) { query_sequence = evbevo_offline.getSeqidByCRC64(q_crc64); }
					else         { query_sequence = evbevo.getSeqidByCRC64(q_crc64);         }
				}
			}

			if (q_sequence != "") {
				if (query_sequence != 0) {
					System.err.println("WARNING: more than one query option given! Ignoring sequence.");
				} else {
					if (offline) { query_sequence = evbevo_offline.getSeqidBySequence(q_sequence); }
					else         { query_sequence = evbevo.getSeqidBySequence(q_sequence);         }
				}
			}

			// The title lookup runs only when an organism ID is also given; a title with organism
			// 0 is ignored without a warning.
			if (q_sequencetitle != "" && q_sequenceorg != 0) {
				if (query_sequence != 0) {
					System.err.println("WARNING: more than one query option given! Ignoring title/org.");
				} else {
					if (offline) { query_sequence = evbevo_offline.getSeqidByTitle(q_sequencetitle, q_sequenceorg); }
					else         { query_sequence = evbevo.getSeqidByTitle(q_sequencetitle, q_sequenceorg);         }
				}
			}

			// An ID still at zero after every lookup produces this message, which is printed as
			// the result on standard output.
			if (query_sequence == 0) {
				result = "ERROR: No sequence found for given query options.";
			} else { // sequence found
				// Raw mode fetches the hit data for the ID alone and ignores all database and
				// output filters.
				if (o_rawhitdata) {

					if (offline) { result = evbevo_offline.getRawHits(query_sequence); }
					else         { result = evbevo.getRawHits(query_sequence);         }

				} else {

					if (d_organisms != "") {
						// result starts out empty, so the first database option that produces
						// non-empty text wins. Any later one, in the order organisms, taxonomy,
						// collections, just prints a warning.
						if (!"".equals(result)) {
							System.err.println("WARNING: more than one database option given! Ignoring organism IDs.");
						} else {
							// The count option is passed negated to the retrieval methods, and the
							// same negation is used in every search call below.
							if (offline) { result = evbevo_offline.getHitsByOrganismList(o_title, o_maxhits, query_sequence,
																			o_minscore, !o_counthits, d_organisms, o_minvalid, o_maxeval,
																			o_sequences, o_alignments); }
							else         { result = evbevo.getHitsByOrganismList(o_title, o_maxhits, query_sequence,
																			o_minscore, !o_counthits, d_organisms, o_minvalid, o_maxeval,
																			o_sequences, o_alignments); }
						}
					}

					if (d_taxinclude != 0) {
						if (!"".equals(result)) {
							System.err.println("WARNING: more than one database option given! Ignoring taxonomy nodes.");
						} else {
							// The exclude node is passed even when it is zero; the include node
							// alone decides whether this search runs.
							if (offline) { result = evbevo_offline.getHitsByTaxTree(o_title, o_maxhits, query_sequence,
																		o_minscore, !o_counthits, d_taxinclude, d_taxexclude , o_minvalid, o_maxeval,
																		o_sequences, o_alignments); }
							else         { result = evbevo.getHitsByTaxTree(o_title, o_maxhits, query_sequence,
																		o_minscore, !o_counthits, d_taxinclude, d_taxexclude , o_minvalid, o_maxeval,
																		o_sequences, o_alignments); }
						}
					}

					if (d_collections != "") {
						if (!"".equals(result)) {
							System.err.println("WARNING: more than one database option given! Ignoring collection types.");
						} else {
							if (offline) { result = evbevo_offline.getHitsByCollectionType(o_title, o_maxhits, query_sequence,
																			o_minscore, !o_counthits, d_collections, o_minvalid, o_maxeval,
																			o_sequences, o_alignments); }
							else         { result = evbevo.getHitsByCollectionType(o_title, o_maxhits, query_sequence,
																			o_minscore, !o_counthits, d_collections, o_minvalid, o_maxeval,
																			o_sequences, o_alignments); }
						}
					}

					// When no database option produced a result, the search runs over all hits
					// with the same output settings.
					if ("".equals(result)) {

						if (offline) { result = evbevo_offline.getAllHits(o_title, o_maxhits, query_sequence,
																			o_minscore, !o_counthits, o_minvalid, o_maxeval,
																			o_sequences, o_alignments); }
						else         { result = evbevo.getAllHits(o_title, o_maxhits, query_sequence,
																			o_minscore, !o_counthits, o_minvalid, o_maxeval,
																			o_sequences, o_alignments); }
					}
				}
			}
		} catch (Exception e) {
			// The same "Error connecting" message is printed for any exception during lookup or
			// search, and result keeps whatever it held at that point.
			if (o_debug) { e.printStackTrace(); }
			System.err.println(new StringBuffer("Error connecting evbevo retrieval EJB: ").append(e.getMessage()).toString());
		}

		if( o_debug ) {
			time2 = System.currentTimeMillis();
			// The elapsed milliseconds are divided by 1000 as a float, so 2345 ms is reported as
			// "2.345 seconds".
			System.err.println(new StringBuffer("Result retrieved in ").append((Math.round(time2 - time1)) / (float)1000).append(" seconds.").toString());
		}
        	

		// XSL transformations
        if (o_xsltransform != "" && !o_rawhitdata) {
            StringWriter transformed_result = new StringWriter();
            try {
                // A new factory and transformer are built for each call, with the stylesheet read
                // from the location in o_xsltransform.
                TransformerFactory tFactory = TransformerFactory.newInstance();

                // Use the factory to create a template containing the xsl file
                Transformer transformer = tFactory.newTransformer(new StreamSource(o_xsltransform));
    
                // The result string is parsed as the XML input. Non-XML text, such as the "ERROR:
                // No sequence found" message, makes the transform throw, and the error branch
                // below handles it.
                transformer.transform(new StreamSource(new StringReader(result)), new StreamResult(transformed_result));
    

                // result is replaced only after a successful transform; after either exception the
                // untransformed text is returned.
                result = transformed_result.toString();

            } catch (TransformerConfigurationException e) {
              	System.err.println(new StringBuffer("XSL stylesheet error: ").append(e.getMessage()).toString());
            } catch (TransformerException e) {
                System.err.println(new StringBuffer("XSL transformation error: ").append(e.getMessage()).toString());
            }
        }





        return result;
	}


	/**
	 * Builds the client from the arguments, connects, and prints the retrieved text; on a usage
	 * error the constructor exits the process before connect() runs.
	 */
	public static void main(String[] args) {

		EvbevoRetrievalCommandLineClient client = new EvbevoRetrievalCommandLineClient(args);
		client.connect();
		System.out.println(client.get_result());
	}
}

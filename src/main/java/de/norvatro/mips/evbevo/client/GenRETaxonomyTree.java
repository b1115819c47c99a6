/*
 * Reads taxonomy node strings, one per line, from a file or stdin and asks the Taxonomy service
 * for a tree restricted to those nodes. It writes that tree as pretty-printed UTF-8 XML to a file
 * or stdout. The constructor fills the option fields, and connect chooses between an in-process
 * TaxonomySession (host "offline") and a remote bean looked up over JNDI, setting the offline
 * flag. get_result then reads the input, queries the chosen backend and writes the output, and
 * main calls these three in that order. Errors and debug timing go to stderr.
 */
package de.norvatro.mips.evbevo.client;

import de.norvatro.mips.evbevo.Taxonomy;
import de.norvatro.mips.evbevo.TaxonomyHome;
import de.norvatro.mips.evbevo.TaxonomySession;
import de.norvatro.mips.evbevo.lib.CmdLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.InitialContext;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Holds both backends; connect initialises only the one that matches the offline flag.
 */
public class GenRETaxonomyTree {

	Taxonomy tax;
	
	TaxonomySession tax_offline;
	
	private long time1;

	private long time2;
	
	private boolean offline;

	//========================================

	// server options
	private String s_host;

	// in/output options
	private String o_infile;
	/**
	 * Empty means stdout; o_infile likewise falls back to stdin when empty.
	 */
	private String o_outfile;

	// other options
	private boolean o_debug;

	/**
	 * Unlike the homologs client, an empty argument list is accepted and gives the default host,
	 * stdin and stdout. Parse errors or leftover arguments print usage and exit with status 2.
	 */
	public GenRETaxonomyTree(String[] args) {

		CmdLineParser parser = new CmdLineParser();

		// server options
		CmdLineParser.Option server = parser.addStringOption('h', "server");
		
		// in/output options
		CmdLineParser.Option oinfile = parser.addStringOption('i', "infile");
		CmdLineParser.Option ooutfile = parser.addStringOption('o', "outfile");
		
		// other options
		CmdLineParser.Option odebug = parser.addBooleanOption('D', "debug");
		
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
		
		if(parser.getOptionValue(oinfile) == null)
			this.o_infile = "";
		else
			this.o_infile = (String)parser.getOptionValue(oinfile);
		
		if(parser.getOptionValue(ooutfile) == null)
			this.o_outfile = "";
		else
			this.o_outfile = (String)parser.getOptionValue(ooutfile);
		
		if(parser.getOptionValue(odebug) == null)
			this.o_debug = false;
		else
			this.o_debug = (Boolean)parser.getOptionValue(odebug);
	}

	private static void printUsage() {
		
		System.err.println("GenRETaxonomyTree connects to the EVBEVO Taxonomy EJB and retrieved a GenRE formatted");
		System.err.println("taxonomy tree containing only the selected taxnodes (e.g. 2.2148.2873.3874) from input.");
		System.err.println("");
		System.err.println("usage: GenRETaxonomyTree [SERVER_OPTS] [IN/OUTPUT_OPTS] [OTHER_OPTS]");
		System.err.println("");

		System.err.println("SERVER_OPTIONS:");
		System.err.println("    Specifies the EJB server hostname and port");
		System.err.println("");
		System.err.println("    -h, --server=HOSTNAME[:PORT]");
		System.err.println("           Hostname or Hostname:Port of the EJB server or \"offline\" for offline usage");
		System.err.println("");
		
		System.err.println("IN_OUTPUT_OPTIONS:");
		System.err.println("");
		System.err.println("    -i, --infile filename");
		System.err.println("        filename of flatfile containing needed taxonomy nodes (optional, otherwise stdin used)");
		System.err.println("");
		System.err.println("    -o, --outfile filename");
		System.err.println("        filename of XML output file (optional, otherwise stdout used)");
		System.err.println("");
		
		System.err.println("OTHER_OPTIONS:");
		System.err.println("");
		System.err.println("    -D, --debug");
		System.err.println("");
	}
	
	/**
	 * Remote lookup failures are printed but do not end the run. offline stays false, so the later
	 * query in get_result fails there and its catch reports it.
	 */
	private void connect() {

		if (this.s_host.equals("offline")) {
			this.tax_offline = new TaxonomySession();
			try {
				tax_offline.ejbCreate();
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
	
				TaxonomyHome myTaxonomyBeanHome = (TaxonomyHome) initialContext.lookup(TaxonomyHome.JNDI_NAME);
				this.tax = myTaxonomyBeanHome.create();
			} catch (Exception e) {
				if (this.o_debug)
					e.printStackTrace();
				System.err.println(new StringBuffer("Error connecting evbevo retrieval EJB: ").append(e.getMessage()).toString());
			}
			
			this.offline = false;
		}		
	}

	// writes the XML result to stdout or the output file and prints timing information to STDERR if debug is enabled
	private void get_result() throws IOException {
		String result = "";

		if (this.o_debug)
			this.time1 = System.currentTimeMillis();

		try {
			
			// A set, so repeated lines count once; every line is kept verbatim, including blank
			// ones, since nothing trims or filters them.
			Set selected_taxnodes = new HashSet();
			
			InputStream instream = null;
			if(this.o_infile.equals(""))
				instream = System.in;
			else
				instream = new FileInputStream(new File(this.o_infile));
			
			BufferedReader br = new BufferedReader(new InputStreamReader(instream));
			String next_line = "";
			while((next_line = br.readLine()) != null) {
				selected_taxnodes.add(next_line);
			}
			// Closing the reader also closes the underlying stream, which is System.in when no
			// input file was given.
			br.close();
			
			// Empty input yields an error text, which is still written as the output below.
			if(selected_taxnodes.size() == 0)
				result = "ERROR: No taxonomy nodes found in your input.";
			else if (this.offline) {
				Document doc = tax_offline.getSelectedTaxTree(selected_taxnodes);
				
				result = this.Doc2String(doc); 
			} else {
				Document doc = tax.getSelectedTaxTree(selected_taxnodes);
				
				result = this.Doc2String(doc);
			}
		} catch (Exception e) {
			if (this.o_debug)
				e.printStackTrace();
			
			System.err.println(new StringBuffer("Error connecting taxonomy retrieval EJB: ").append(e.getMessage()).toString());
			
		}

		if (this.o_debug) {
			this.time2 = System.currentTimeMillis();
			// Same seconds computation as in the homologs client, e.g. 820 ms prints 0.82.
			System.err.println(new StringBuffer("Result retrieved in ").append((float)Math.round(this.time2-this.time1)/1000).append(" seconds.").toString());
		}

		// Printed without a trailing newline. An exception above leaves result as the empty
		// string, so empty output is written in that case.
		if(this.o_outfile.equals(""))
			System.out.print(result);
		else {
			// FileWriter replaces any existing file of that name, and writes the UTF-8 that the XML declares.
			FileWriter fw = new FileWriter(this.o_outfile, StandardCharsets.UTF_8);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(result);
			bw.close();
			fw.close();
		}
	}
	
	/**
	 * Pretty-prints the JDOM document with UTF-8 declared and "\n" as line separator, so line
	 * endings do not depend on the platform.
	 */
	private String Doc2String(Document document) {
		Format xmlformat = Format.getPrettyFormat();
		xmlformat.setEncoding("UTF-8");
		xmlformat.setLineSeparator("\n");

		//create a string from xmlDoc using the outputter
		XMLOutputter output = new XMLOutputter (xmlformat);
		String results = output.outputString(document);
		return results;
	}
	
	/**
	 * An IOException from writing the output file propagates out of main; input and query errors
	 * are caught inside get_result.
	 */
	public static void main(String[] args) throws IOException {
		GenRETaxonomyTree client = new GenRETaxonomyTree(args);
		
		// connect to the EJB server
		client.connect();
		// start retrieval and wait for result
		client.get_result();
	}

}

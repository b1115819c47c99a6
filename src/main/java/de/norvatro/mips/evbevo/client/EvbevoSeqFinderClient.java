/*
 * Command-line client that runs one sequence search and prints the result. The constructor parses
 * the options into fields, and `connect` then either builds an in-process `SeqFinderSession` or
 * looks up a remote `SeqFinder` through a naming context. It records which one it chose in
 * `offline`. `get_result` uses that flag to call the matching finder, either as raw IDs or as XML.
 * It can then transform the XML with an XSL stylesheet. `main` must call these three steps in this
 * order, because each step reads fields the step before it set.
 */
package de.norvatro.mips.evbevo.client;

import de.norvatro.mips.evbevo.SeqFinder;
import de.norvatro.mips.evbevo.SeqFinderHome;
import de.norvatro.mips.evbevo.SeqFinderSession;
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

public class EvbevoSeqFinderClient {

    /**
     * Remote bean reference, assigned by `connect` only when the host is not "offline".
     */
    SeqFinder simapseqfinder;
    /**
     * In-process finder, used when the host is "offline"; `connect` constructs it and calls its
     * `ejbCreate`.
     */
    SeqFinderSession simapseqfinder_offline;

    /**
     * Millisecond timestamps, set only when debug is on and used to report how long the query
     * took.
     */
    private long time1;
    private long time2;

    /**
     * Set by `connect`; picks which of the two finder fields `get_result` calls.
     */
    private boolean offline;
    private String s_host;
    private String q_sequence;
    private boolean o_alignments;
    private boolean o_rawhitdata;
    private boolean o_debug;
    private String o_xsltransform;

    /**
    * Create with parameters
    */
    public EvbevoSeqFinderClient(String[] args) {
      // All options are registered before `parse`, so `parse` knows their short and long names.
      CmdLineParser parser = new CmdLineParser();
      CmdLineParser.Option server 		= parser.addStringOption('h', "server");
      CmdLineParser.Option queryseq 		= parser.addStringOption('s', "queryseq");
      CmdLineParser.Option oalignments 		= parser.addBooleanOption('A', "oalignments");
      CmdLineParser.Option orawhitdata 		= parser.addBooleanOption('R', "oraw");
      CmdLineParser.Option oxsltransform 	= parser.addStringOption('X', "oxsl");
      CmdLineParser.Option odebug 		= parser.addBooleanOption('D', "debug");

      // With no arguments at all, the usage text is printed and the program exits with status 2,
      // the same status used for parse errors and stray arguments.
      if ( args.length == 0 ) { printUsage(); System.exit(2); }

      try { parser.parse(args); }
      catch ( CmdLineParser.OptionException e ) {
        System.err.println(e.getMessage());
	printUsage();
	System.exit(2);
      }

      // Extract the remaining arguments
      String[] otherArgs = parser.getRemainingArgs();
      // Any argument that is not an option is rejected rather than ignored.
      if ( otherArgs.length > 0 ) {
        System.out.println("Invalid arguments: ");
        for ( int i = 0; i < otherArgs.length; i++ )
          System.out.println(otherArgs[i]);
        printUsage();
        System.exit(2);
      }

      // server
      if ( parser.getOptionValue(server) == null ) {
        // Default host and port, used when `-h` is absent.
        s_host = "10.152.30.107:1099";
      } else {
        s_host = (String) parser.getOptionValue(server);
      }

      // query sequence
      if ( parser.getOptionValue(queryseq) == null ) {
        // An empty query is not sent; `get_result` returns an error text instead.
        q_sequence = "";
      } else {
        q_sequence = (String) parser.getOptionValue(queryseq);
      }

      // o_alignments
      if ( parser.getOptionValue(oalignments) == null ) {
        o_alignments = false;
      } else {
        // Boolean options give a `Boolean` only when present; here it is unboxed into the
        // primitive field.
        o_alignments = (Boolean) parser.getOptionValue(oalignments);
      }

      // o_rawhitdata
      if ( parser.getOptionValue(orawhitdata) == null ) {
        o_rawhitdata = false;
      } else {
        o_rawhitdata = (Boolean) parser.getOptionValue(orawhitdata);
      }

      // o_xsltransform
      if ( parser.getOptionValue(oxsltransform) == null ) {
        // Empty means no XSL transformation is applied.
        o_xsltransform = "";
      } else {
        o_xsltransform = (String) parser.getOptionValue(oxsltransform);
      }

      // o_debug
      if ( parser.getOptionValue(odebug) == null ) {
        o_debug = false;
      } else {
        o_debug = (Boolean) parser.getOptionValue(odebug);
      }

    }

    /**
    * Return usage string
    */
    private static void printUsage() 
    {
      System.err.println("usage: SeqFinderClient [SERVER_OPTS] QUERY_OPTS [OUTPUT_OPTS] [XML_OPTS]");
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
      System.err.println("    -s, --queryseq=SEQUENCE");
      System.err.println("           sequence of the query sequence");
      System.err.println("");
      System.err.println("OUTPUT_OPTIONS:");
      System.err.println("    Specifies what information should be returned");
      System.err.println("");
      System.err.println("    -A, --oalignments");
      System.err.println("           Includes alignment information into the result");
      System.err.println("");
      System.err.println("    -R, --oraw");
      System.err.println("           Output sequence IDs as string only.");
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
     * Connect to the EJB server (sepcified by commandline)
     */
    private void connect()
    {
        // The literal "offline" selects the in-process session and skips the naming lookup.
        if ( s_host.equals("offline") ) {
          simapseqfinder_offline = new SeqFinderSession();
          try {
            // No container creates the session, so `ejbCreate` is called here directly. A failure
            // is printed only in debug mode, and `offline` is still set to true.
            simapseqfinder_offline.ejbCreate();
          } catch ( CreateException e ) {
           if ( o_debug == true ) e.printStackTrace();
          }
	  offline = true;
	} else {

	  try {
	    // Get an InitialContext
	    Hashtable props = new Hashtable();
	    props.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
	    props.put(Context.PROVIDER_URL, new StringBuffer("jnp://").append(s_host).toString());
	    props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

            InitialContext initialContext = new InitialContext(props);

            // Get a reference to the Bean's Home interface
            SeqFinderHome mySeqFinderBeanHome = (SeqFinderHome) initialContext.lookup(SeqFinderHome.JNDI_NAME);

	    // Create a SeqFinder object from the Home interface;
	    // throws java.rmi.RemoteException and javax.ejb.CreateException
	    simapseqfinder = mySeqFinderBeanHome.create();
    
	    } catch ( Exception e ) {
	      // A lookup or create failure is printed, and `offline` is still set to false below.
	      if ( o_debug == true ) e.printStackTrace();
	      System.err.println(new StringBuffer().append("Error connecting seqfinder EJB: ").append(e.getMessage()).toString());
	    }
	offline = false;
	}

    }

    /** 
     * Connect to the use selected EJB server via method call and return result
     */
    private String get_result()
    {
    // start timer
    if (o_debug == true) { time1 = System.currentTimeMillis(); }

    String result = "";
    try { 
        // Call seqfinder(query_value) value, throw java.rmi.RemoteException
	// ids list is returned
	if ( q_sequence.length() == 0 ) {
 	  // The error text becomes the result, and `main` prints it like any other output.
 	  result = "ERROR: No query sequence given.";
	} else {
  	  // Raw mode returns plain IDs from `findSequence`; otherwise `findSequenceXML` is called with
  	  // the alignments flag.
  	  if ( o_rawhitdata == true ) {
  	    if ( offline == true ) {
              result = simapseqfinder_offline.findSequence(q_sequence);
            } else {
              result = simapseqfinder.findSequence(q_sequence);
            }
 	  } else {
  	    if ( offline == true ) {
              result = simapseqfinder_offline.findSequenceXML(q_sequence, o_alignments);
            } else {
              result = simapseqfinder.findSequenceXML(q_sequence, o_alignments);
            }
          }
        }
	} catch ( Exception e ) { 
	  if ( o_debug == true ) e.printStackTrace();
	  System.err.println(new StringBuffer().append("Error connecting seqfinder EJB: ").append(e.getMessage()).toString());
	}
	// stop timer
	if (o_debug == true) { 
	  time2 = System.currentTimeMillis(); 
          // Elapsed milliseconds are divided by 1000, so 2500 ms prints as 2.5 seconds.
          System.err.println(new StringBuffer().append("Result retrieved in ").append(java.lang.Math.round(time2-time1)/1000.0f).append(" seconds.").toString());
        }

	// transform xml ?
	if ( o_xsltransform != "" && o_rawhitdata != true ) {
          StringWriter transformed_result = new StringWriter();
	  try { 
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // The stylesheet is loaded from the `-X` value, used as a file path or system ID.
            Transformer transformer = tFactory.newTransformer(new StreamSource( o_xsltransform ));
            transformer.transform(new StreamSource( new StringReader(result) ), new StreamResult(transformed_result));
            // If compiling or applying the stylesheet throws, this line is skipped and the
            // untransformed result is returned.
            result = transformed_result.toString();
	  } catch ( TransformerConfigurationException e1 ) {
	    System.err.println(new StringBuffer().append("XSL stylesheet error: ").append(e1.getMessage()).toString());
	  } catch ( TransformerException e2 ) {
	    System.err.println(new StringBuffer().append("XSL transformation error: ").append(e2.getMessage()).toString());
	  }
	}

     return result;
    }

    public static void main(String[] args) 
    {
      EvbevoSeqFinderClient client = new EvbevoSeqFinderClient(args);
      // `connect` must run before `get_result`, which relies on the finder fields and `offline` it
      // sets.
      client.connect();
      System.out.println(client.get_result());
    }
}

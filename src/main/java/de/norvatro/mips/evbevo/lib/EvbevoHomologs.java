/*
 * Answers homolog queries for the one query sequence id fixed in the constructor. Each public
 * search method stores its parameters in the p_* fields and builds organisms_to_search, then calls
 * getRequestedHitsVector, which sets query_length and database_length and fetches raw hit rows
 * from the hit file. buildXMLDocument then reads those same fields to filter and describe each
 * hit, and Doc2String serializes the JDOM tree. Because these fields are shared, the order search
 * method, then lookup, then document building must be kept, and an instance holds the state of its
 * most recent search.
 */
package de.norvatro.mips.evbevo.lib;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashSet;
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

/**
 * This <code>EvbevoHomologs</code> class implements an instance of the EVBEVO homolog server.
 */
public class EvbevoHomologs
{

	private static final Logger log = Logger.getLogger("EvbevoHomologs");

	/**
	 * Four e-value formats, chosen by magnitude in buildXMLDocument: above 10 no decimals, above 1
	 * one decimal, above 0.01 up to four decimals, anything smaller in scientific notation.
	 */
	private static final DecimalFormat huge_eval_format = new DecimalFormat("0");

	/**
	 * Also used for the bit score and the gident value, so changing it changes those outputs too.
	 */
	private static final DecimalFormat large_eval_format = new DecimalFormat("0.0");

	private static final DecimalFormat medium_eval_format = new DecimalFormat("0.0###");

	private static final DecimalFormat minor_eval_format = new DecimalFormat("0.0E00#");

	/**
	 * Three-decimal format shared by the score, length and coverage ratios of a hit.
	 */
	private static final DecimalFormat ratio_format = new DecimalFormat("0.000");

	/**
	 * Loaded once for the class; read in the constructor for the matrix constants and in
	 * buildXMLDocument for the alignment matrix and gap penalties.
	 */
	private static final Config config = new Config("etc/evbevo.xml");

	private int query_sequenceid;

	/**
	 * Integer organism ids, rebuilt by each public search; it limits the hit file lookup, supplies
	 * database_length and the summary list, and decides which proteins of a hit are listed.
	 */
	private Set organisms_to_search;

	/**
	 * Second tab field of the query's sequence data, set in getRequestedHitsVector; 0 when it
	 * cannot be read, which suppresses the lookup.
	 */
	private int query_length;

	/**
	 * Sum of proteome sizes of the searched organisms, kept as a long; together with query_length
	 * it gives the search space used for e-values.
	 */
	private long database_length;

	/**
	 * Statistical constants of the scoring matrix, used both to turn a maximal e-value into a
	 * score threshold and to turn each score into bit score and e-value.
	 */
	private double matrix_k;

	private double matrix_lambda;

	/**
	 * One of "collectiontyp", "taxtree", "organismlist" or "all"; it only selects the text of the
	 * searchtyp element.
	 */
	private String search_type;

	/**
	 * An empty title leaves out the title element.
	 */
	private String p_search_title = "";

	private int p_min_optscore;

	/**
	 * Zero disables the e-value filter and the e-value based score threshold.
	 */
	private double p_max_eval;

	private boolean p_quick_search = false;

	private boolean p_sequences = false;

	private boolean p_alignments = false;

	private int p_min_valid;

	/**
	 * Comma-separated list of requested collection types, built only by getHitsByCollectionType
	 * for the searchtyp text.
	 */
	private String p_collectiontypes;

	private int p_taxonomy_include;

	private int p_taxonomy_exclude;

	/**
	 * Passed to the hit file lookup; when positive it also adds the max-hits and displayed-hits
	 * elements.
	 */
	private int p_max_number_hits;

	private DbSequence db_sequences;

	private DbProtein db_protein;

	private EvbevoHitfile evbevo_hitfile;

	private DbOrganism db_organisms;


	/**
	 * This constructor
	 *
	 * @param sequence_id The query sequence id.
	 */
	public EvbevoHomologs(int sequence_id)
	{

		// The id is stored and the four data singletons are fetched once, so every later search
		// reuses them.
		this.query_sequenceid = sequence_id;
		db_sequences = DbSequence.getInstance();
		db_protein = DbProtein.getInstance();
		evbevo_hitfile = EvbevoHitfile.getInstance();
		db_organisms = DbOrganism.getInstance();

		// Defaults are assigned first so that a config value that fails to parse as a number
		// leaves them in place; only NumberFormatException is caught here.
		this.matrix_k = 0.109;
		this.matrix_lambda = 0.242;

		try
		{
			this.matrix_k = Double.parseDouble(config.get_configvalue("computation", "matrix_k"));
		} catch (NumberFormatException e)
		{
			log.error("Could not get matrix_k from comfig file, using 0.109 instead.");
		}
		try
		{
			this.matrix_lambda = Double.parseDouble(config.get_configvalue("computation", "matrix_lambda"));
		} catch (NumberFormatException e)
		{
			log.error("Could not get matrix_lambda from comfig file, using 0.242 instead.");
		}
	}

	/**
	 * This public method gets all sequence-homologs of one specific sequence-id.
	 *
	 * @param Title The search title.
	 * @param maxhits Maximal number of hits to return.
	 * @param optscore Minimal opt-score value to return.
	 * @param quicksearch Boolean value to enable/disable quicksearch.
	 * @param collectiontyp Array of collectiontypes.
	 * @param valid Valid status of the EVBEVO organisms.
	 * @param o_maxeval Maximal allowed eValue.
	 * @param o_sequences Boolean value to enable/disable sending of sequences.
	 * @param o_alignments Boolean value to enable/disable sending of alignments.
	 * @return String containing XML data.
	 */
	public String getHitsByCollectionType(String Title, int maxhits, int optscore, boolean quicksearch, int[] collectiontyp, int valid, double o_maxeval, boolean o_sequences, boolean o_alignments)
	{

		// All parameter fields are set before the lookup because getRequestedHitsVector and
		// buildXMLDocument read them rather than taking arguments.
		search_type = "collectiontyp";
		// Reset because the loop below appends with +=, which would otherwise carry types from a
		// previous search.
		p_collectiontypes = "";
		p_max_number_hits = maxhits;
		p_search_title = Title;
		p_min_optscore = optscore;
		p_max_eval = o_maxeval;
		p_quick_search = quicksearch;
		p_sequences = o_sequences;
		p_alignments = o_alignments;
		p_min_valid = valid;

		// Union of the organisms of every requested collection type; the set drops organisms
		// shared by several types.
		this.organisms_to_search = new HashSet();
		for (int i = 0; i < collectiontyp.length; i++)
		{
			this.organisms_to_search.addAll(db_organisms.getOrganismsByCollectiontype(collectiontyp[i]));
			
			// Each type is prefixed with ", " and the leading two characters are cut afterwards,
			// e.g. types 3 and 7 give ", 3, 7" and then "3, 7"; this needs at least one type,
			// since substring(2) on an empty string throws.
			p_collectiontypes += ", " + collectiontyp[i];
		}
		// filterByValid receives the set itself and its return value is not used, so the set as
		// left after this call is what gets searched.
		db_organisms.filterByValid(this.organisms_to_search, valid);
		p_collectiontypes = p_collectiontypes.substring(2);

		Document result = buildXMLDocument(getRequestedHitsVector());

		return Doc2String(result);
	}

	
	/**
	 * This public Method executes a search by taxtree.
	 *
	 * @param Title The search title.
	 * @param maxhits Maximal number of hits to return.
	 * @param optscore Minimal opt-score value to return.
	 * @param quicksearch Boolean value to enable/disable quicksearch.
	 * @param taxinclude Nodeid which included in taxtree for search
	 * @param taxexclude Nodeid which excluded from taxtree search
	 * @param valid Valid status of the EVBEVO organisms.
	 * @param o_maxeval Maximal allowed eValue.
	 * @param o_sequences Boolean value to enable/disable sending of sequences.
	 * @param o_alignments Boolean value to enable/disable sending of alignments.
	 * @return String containing XML data.
	 */
	public String getHitsByTaxTree(String Title, int maxhits, int optscore, boolean quicksearch, int taxinclude, int taxexclude, int valid, double o_maxeval, boolean o_sequences, boolean o_alignments)
	{

		search_type = "taxtree";
		p_max_number_hits = maxhits;
		p_search_title = Title;
		p_min_optscore = optscore;
		p_max_eval = o_maxeval;
		p_quick_search = quicksearch;
		p_sequences = o_sequences;
		p_alignments = o_alignments;
		p_taxonomy_include = taxinclude;
		p_taxonomy_exclude = taxexclude;
		p_min_valid = valid;

		this.organisms_to_search = new HashSet();
		// Included subtree first, then the excluded subtree removed, e.g. include gives {1, 2, 3}
		// and exclude gives {3}, leaving {1, 2}; reversing the two steps would remove nothing.
		this.organisms_to_search.addAll(db_organisms.getOrganismsByTaxonomy(p_taxonomy_include));
		this.organisms_to_search.removeAll(db_organisms.getOrganismsByTaxonomy(p_taxonomy_exclude));

		db_organisms.filterByValid(this.organisms_to_search, p_min_valid);

		Document result = buildXMLDocument(getRequestedHitsVector());

		return Doc2String(result);
	}

	
	/**
	 * This public Method returns all hits from given organisms.
	 *
	 * @param Title The search title.
	 * @param maxhits Maximal number of hits to return.
	 * @param optscore Minimal opt-score value to return.
	 * @param quicksearch Boolean value to enable/disable quicksearch.
	 * @param organismlist Array of organisms.
	 * @param valid Valid status of the EVBEVO organisms.
	 * @param o_maxeval Maximal allowed eValue.
	 * @param o_sequences Boolean value to enable/disable sending of sequences.
	 * @param o_alignments Boolean value to enable/disable sending of alignments.
	 * @return String containing XML data.
	 */
	public String getHitsByOrganismList(String Title, int maxhits, int optscore, boolean quicksearch, int[] organismlist, int valid, double o_maxeval, boolean o_sequences, boolean o_alignments)
	{

		search_type = "organismlist";
		p_max_number_hits = maxhits;
		p_search_title = Title;
		p_min_optscore = optscore;
		p_max_eval = o_maxeval;
		p_quick_search = quicksearch;
		p_sequences = o_sequences;
		p_alignments = o_alignments;
		p_min_valid = valid;

		this.organisms_to_search = new HashSet();
		// The ints are autoboxed to Integer, matching the Integer.valueOf lookups in
		// buildXMLDocument that test membership of this set.
		for (int i = 0; i < organismlist.length; i++)
			this.organisms_to_search.add(organismlist[i]);

		db_organisms.filterByValid(this.organisms_to_search, p_min_valid);

		Document result = buildXMLDocument(getRequestedHitsVector());

		return Doc2String(result);
	}

	
	/**
	 * This public Method returns all hits for the given query sequence id.
	 *
	 * @param Title The search title.
	 * @param maxhits Maximal number of hits to return.
	 * @param optscore Minimal opt-score value to return.
	 * @param quicksearch Boolean value to enable/disable quicksearch.
	 * @param valid Valid status of the EVBEVO organisms.
	 * @param o_maxeval Maximal allowed eValue.
	 * @param o_sequences Boolean value to enable/disable sending of sequences.
	 * @param o_alignments Boolean value to enable/disable sending of alignments.
	 * @return String containing XML data.
	 */
	public String getAllHits(String Title, int maxhits, int optscore, boolean quicksearch, int valid, double o_maxeval, boolean o_sequences, boolean o_alignments)
	{

		search_type = "all";
		p_max_number_hits = maxhits;
		p_search_title = Title;
		p_min_optscore = optscore;
		p_max_eval = o_maxeval;
		p_quick_search = quicksearch;
		p_sequences = o_sequences;
		p_alignments = o_alignments;
		p_min_valid = valid;

		this.organisms_to_search = new HashSet();
		// Every organism is a candidate and only the validity filter narrows the set.
		this.organisms_to_search.addAll(db_organisms.getAllOrganisms());

		db_organisms.filterByValid(this.organisms_to_search, p_min_valid);

		Document result = buildXMLDocument(getRequestedHitsVector());

		return Doc2String(result);
	}

	
	/**
	 * This private method generates a collection from an 2-dimensional array 
	 * containing the requested hits in specified conditions.
	 * 
	 * @return Collection containing requested hits in specified conditions. 
	 */
	private Collection getRequestedHitsVector()
	{

		try
		{
			// Sequence data is a tab-separated record whose second field is the length; any
			// failure (no record, missing field, non-numeric text) sets 0.
			this.query_length = Integer.parseInt(this.db_sequences.getSeqData(this.query_sequenceid).split("\t")[1]);
		}
		catch (Exception e)
		{
			this.query_length = 0;
		}

		// Reset on each call; every organism adds its proteome size, so an empty organism set
		// yields 0.
		this.database_length = 0L;
		Iterator it_orgs = organisms_to_search.iterator();
		while (it_orgs.hasNext())
		{
			SingleOrganism org = db_organisms.getOrganism((Integer) it_orgs.next());
			this.database_length += org.getProteomsize();
		}

		Collection hitline = new HashSet();

		int maximal_threshold = 0;

		// With an unknown query length or an empty organism set, no lookup runs and the method
		// returns an empty collection.
		if (query_length > 0 && database_length > 0)
		{

			maximal_threshold = p_min_optscore;
			if (p_max_eval > 0)
			{
				// Solves E = query_length * database_length * K * exp(-lambda * S) for S; e.g. E
				// 0.001, query 300, database 100000000, K 0.109, lambda 0.242 gives ln(3.27e12) /
				// 0.242 = 119.07, floored to 119, and the larger of that and p_min_optscore
				// becomes the threshold.
				int opt_of_maxeval = (int) Math.floor((-Math.log(p_max_eval / ((query_length) * (database_length))) + Math.log(matrix_k)) / matrix_lambda);
				maximal_threshold = Math.max(opt_of_maxeval, p_min_optscore);
			}

			// In quick mode the hit file gets the threshold and returns only stronger hits;
			// otherwise it gets 0 and the score and e-value filtering happens later in
			// buildXMLDocument.
			if (p_quick_search)
			{
				hitline = this.evbevo_hitfile.getHits(this.query_sequenceid, maximal_threshold, this.organisms_to_search, null, p_max_number_hits);
			}
			else
			{
				hitline = this.evbevo_hitfile.getHits(this.query_sequenceid, 0, this.organisms_to_search, null, p_max_number_hits);
			}
		}

		return hitline;
	}

	
	/**
	 * This private method generates a Document from a Collection (<code>hits</code>) 
	 * containing requested hits in specified conditions.
	 * 
	 * @param hits Collection containing hits.
	 * @return Jdom Document.
	 */
	private Document buildXMLDocument(Collection hits)
	{

		String query_sequence_data = "";
		String hit_sequence_data = "";
		float Foptscore = 0;
		float Fquery_sequence_length = 0;
		float Fquery_sequence_selfscore = 0;

		Format jAligner_format = null;
		Matrix jAligner_matrix = null;
		float jAligner_gap_open = 0;
		float jAligner_gap_extent = 0;

		// Aligner settings are loaded once per document; on failure they stay null or 0 and each
		// per-hit alignment below fails inside its own try and is only logged.
		if (p_alignments)
		{
			try
			{
				jAligner_format = new Pair();
				jAligner_matrix = MatrixLoader.load(config.get_configvalue("computation", "matrixpath") + File.separator + config.get_configvalue("computation", "matrix"));
				// Math.abs makes a gap penalty written with either sign in the config give the
				// same value.
				jAligner_gap_open = Math.abs(Float.parseFloat(config.get_configvalue("computation", "gap_open")));
				jAligner_gap_extent = Math.abs(Float.parseFloat(config.get_configvalue("computation", "gap_extent")));
			}
			catch (Exception ex)
			{
				log.error("JAligner error: " + ex.toString() + " " + ex.getMessage());
			}
		}

		Document Doc = new Document();
		Element Eresult = new Element("result");

		Element Eparameters = new Element("parameters");
		if (!p_search_title.equals(""))
		{
			Element ESearchTitle = new Element("title");
			ESearchTitle.addContent(p_search_title);
			Eparameters.addContent(ESearchTitle);
		}

		Element Equeryid = new Element("query-sequence-id");
		Equeryid.addContent(String.valueOf(query_sequenceid));
		Eparameters.addContent(Equeryid);

		// The query record is read once and reused for the sequence fields and for every
		// alignment.
		if (p_sequences || p_alignments)
			query_sequence_data = this.db_sequences.getSeqData(query_sequenceid);

		if (p_sequences)
		{
			Element Equerymd5 = new Element("query-sequence-md5");
			// Record fields as used here: 0 md5, 1 length, 2 selfscore, 3 sequence, 5 crc64.
			Equerymd5.addContent(query_sequence_data.split("\t")[0]);
			Eparameters.addContent(Equerymd5);

			Element Equerycrc64 = new Element("query-sequence-crc64");
			Equerycrc64.addContent(query_sequence_data.split("\t")[5]);
			Eparameters.addContent(Equerycrc64);

			// The query length and selfscore are parsed only in this branch, and the ratios that
			// divide by them are written only when p_sequences is set as well.
			Fquery_sequence_length = Float.parseFloat(query_sequence_data.split("\t")[1]);
			Element Equerylength = new Element("query-sequence-length");
			Equerylength.addContent(query_sequence_data.split("\t")[1]);
			Eparameters.addContent(Equerylength);

			Fquery_sequence_selfscore = Float.parseFloat(query_sequence_data.split("\t")[2]);
			Element Equeryselfscore = new Element("query-sequence-selfscore");
			Equeryselfscore.addContent(query_sequence_data.split("\t")[2]);
			Eparameters.addContent(Equeryselfscore);

			Element Equerysequence = new Element("query-sequence");
			Equerysequence.addContent(query_sequence_data.split("\t")[3]);
			Eparameters.addContent(Equerysequence);
		}

		Element Eminopt = new Element("minimum-opt-score");
		Eminopt.addContent(String.valueOf(p_min_optscore));
		Eparameters.addContent(Eminopt);

		Element Equicksearch = new Element("quicksearch");
		if (p_quick_search)
			Equicksearch.addContent("enabled");
		else
			Equicksearch.addContent("disabled");
		Eparameters.addContent(Equicksearch);

		if (p_max_number_hits > 0)
		{
			Element ECutOff = new Element("max-hits");
			ECutOff.addContent(String.valueOf(p_max_number_hits));
			Eparameters.addContent(ECutOff);
		}

		// add max eval
		if (p_max_eval > 0)
		{
			Element EMaxEval = new Element("max-eValue");
			EMaxEval.addContent(String.valueOf(p_max_eval));
			Eparameters.addContent(EMaxEval);
		}

		// show-sequences in parameters if it is enabled
		if (p_sequences)
		{
			Element EPSequences = new Element("show-sequences");
			EPSequences.addContent("true");
			Eparameters.addContent(EPSequences);
		}

		// show-alignments in parameters if it is enabled
		if (p_alignments)
		{
			Element EPAlignments = new Element("show-alignments");
			EPAlignments.addContent("true");
			Eparameters.addContent(EPAlignments);
		}

		// Search type
		Element Esearchtyp = new Element("searchtyp");
		if (search_type.equals("collectiontyp"))
			Esearchtyp.addContent("Search through all organisms " + "with valid id greater or equal " + " than " + p_min_valid + " and of collectiontyp " + p_collectiontypes);
		if (search_type.equals("taxtree"))
			Esearchtyp.addContent("Search through all organisms below NCBI taxonomy tree node " + p_taxonomy_include + " (excluded taxonomy tree node: " + p_taxonomy_exclude + " ), and valid id greater or equal than " + p_min_valid);
		if (search_type.equals("organismlist"))
			Esearchtyp.addContent("Search by given organism list");
		if (search_type.equals("all"))
			Esearchtyp.addContent("Search all organisms");
		Eparameters.addContent(Esearchtyp);
		Eresult.addContent(Eparameters);

		Element Esummary = new Element("summary");

		Element ERequestedHits = new Element("total-hits");
		// In quick mode the hit file was asked only for hits above the threshold, so the
		// collection size is not a total and "unknown" is written instead.
		if (!p_quick_search)
			ERequestedHits.addContent(String.valueOf(hits.size()));
		else
			ERequestedHits.addContent("unknown");
		Esummary.addContent(ERequestedHits);

		if (p_max_number_hits > 0)
		{
			Element EDisplayedHits = new Element("displayed-hits");
			// Counts collection entries before the score and e-value filter below, so hits dropped
			// by that filter are still included.
			EDisplayedHits.addContent(String.valueOf(Math.min(hits.size(), p_max_number_hits)));
			Esummary.addContent(EDisplayedHits);
		}

		Element EQueryLength = new Element("query-length");
		EQueryLength.addContent(String.valueOf(this.query_length));
		Esummary.addContent(EQueryLength);

		Element EDbLength = new Element("database-length");
		EDbLength.addContent(String.valueOf(this.database_length));
		Esummary.addContent(EDbLength);

		Element ESearchedOrg = new Element("searched-organisms");
		Element EOrgCount = new Element("count");
		// Size of the set after the validity filter, i.e. the organisms actually searched.
		EOrgCount.addContent(Integer.toString(this.organisms_to_search.size()));
		ESearchedOrg.addContent(EOrgCount);

		Iterator it_organisms = this.organisms_to_search.iterator();
		while (it_organisms.hasNext())
		{

			int actualOrgId = (Integer) it_organisms.next();
			SingleOrganism actualOrg = db_organisms.getOrganism(actualOrgId);

			Element EOrganism = new Element("organism");

			Element EOrgId = new Element("id");
			EOrgId.addContent(String.valueOf(actualOrgId));
			EOrganism.addContent(EOrgId);

			Element EOrgName = new Element("name");
			EOrgName.addContent(String.valueOf(actualOrg.getName()));
			EOrganism.addContent(EOrgName);

			ESearchedOrg.addContent(EOrganism);
		}
		Esummary.addContent(ESearchedOrg);

		Eresult.addContent(Esummary);

		Iterator requestedHitsIterator = hits.iterator();
		while (requestedHitsIterator.hasNext())
		{

			// Each hit row holds nine ints: hit sequence id, Smith-Waterman score, identity and
			// similarity in tenths of a percent, overlap, then start and stop on the query and
			// start and stop on the hit.
			int[] hitdata = (int[])requestedHitsIterator.next();
     
			int hit_sequence_id = hitdata[0];
			int hit_swscore = hitdata[1];
			int hit_ident = hitdata[2];
			int hit_similarity = hitdata[3];
			int hit_overlap = hitdata[4];
			int hit_start1 = hitdata[5];
			int hit_stop1 = hitdata[6];
			int hit_start2 = hitdata[7];
			int hit_stop2 = hitdata[8];

			// Compute: Bit, eVal
			double FBit = ((float) hit_swscore * matrix_lambda - Math.log(matrix_k)) / (float) Math.log(2);
			double FEval = (double) this.query_length * this.database_length * Math.pow(2, -FBit);
			
			// If maximal allowed eValue and minimal opt-score match...
			if (hit_swscore >= p_min_optscore && (p_max_eval == 0 || FEval <= p_max_eval))
			{
				String SEval = "";
				if (FEval > 10)
					SEval = huge_eval_format.format(FEval);
				else
					if (FEval > 1)
						SEval = large_eval_format.format(FEval);
					else
						if (FEval > 0.01)
							SEval = medium_eval_format.format(FEval);
						else
							SEval = minor_eval_format.format(FEval);

				String SBit = large_eval_format.format(FBit);

				Element Ehit = new Element("hit");

				// opt
				Element Eopt = new Element("opt");
				Eopt.addContent(String.valueOf(hit_swscore));
				Ehit.addContent(Eopt);

				// bit
				Element Ebit = new Element("bit");
				Ebit.addContent(SBit);
				Ehit.addContent(Ebit);

				// eVal
				Element EEval = new Element("e-Value");
				EEval.addContent(SEval);
				Ehit.addContent(EEval);

				// ident
				float Fident = hit_ident / 10.0f;
				Element Eident = new Element("ident");
				Eident.addContent(String.valueOf(Fident));
				Ehit.addContent(Eident);

				// gident
				int coverage1 = hit_stop1 + 1 - hit_start1;
				int coverage2 = hit_stop2 + 1 - hit_start2;
				int ungapped_overlap = coverage1 + coverage2 - hit_overlap;
				float Fgident = hit_overlap * Fident / ungapped_overlap;
				Element Egident = new Element("gident");
				Egident.addContent(large_eval_format.format(Fgident));
				Ehit.addContent(Egident);

				// similarity
				float Fsimilarity = hit_similarity / 10.0f;
				Element Esimilarity = new Element("similarity");
				Esimilarity.addContent(String.valueOf(Fsimilarity));
				Ehit.addContent(Esimilarity);

				// Element Eoverlap
				Element Eoverlap = new Element("overlap");
				Eoverlap.addContent(String.valueOf(hit_overlap));
				Ehit.addContent(Eoverlap);

				// start1
				Element Estart1 = new Element("start1");
				Estart1.addContent(String.valueOf(hit_start1));
				Ehit.addContent(Estart1);

				// stop1
				Element Estop1 = new Element("stop1");
				Estop1.addContent(String.valueOf(hit_stop1));
				Ehit.addContent(Estop1);

				// start2
				Element Estart2 = new Element("start2");
				Estart2.addContent(String.valueOf(hit_start2));
				Ehit.addContent(Estart2);

				// stop2
				Element Estop2 = new Element("stop2");
				Estop2.addContent(String.valueOf(hit_stop2));
				Ehit.addContent(Estop2);

				// Esequences is enabled? If yes -> display first part of data
				if (p_sequences)
				{

					// Foptscore is set here and read again in the scoreratio2 block, which also
					// runs only when p_sequences is set, so it always holds the current hit's
					// score there.
					Foptscore = hit_swscore;

					float Fstart1 = hit_start1;
					float Fstop1 = hit_stop1;

					// scoreratio1
					Element Escoreratio1 = new Element("scoreratio1");
					// Hit score over query selfscore, e.g. 100 / 500 gives "0.200"; the length
					// ratio below uses stop minus start without adding 1.
					Escoreratio1.addContent(ratio_format.format(Foptscore / Fquery_sequence_selfscore));
					Ehit.addContent(Escoreratio1);

					// lengthratio1
					Element Elengthratio1 = new Element("lengthratio1");
					Elengthratio1.addContent(ratio_format.format((Fstop1 - Fstart1) / Fquery_sequence_length));
					Ehit.addContent(Elengthratio1);
				}

				// hit-sequence-id
				Element Ehitseqid = new Element("hit-sequence-id");
				Ehitseqid.addContent(String.valueOf(hit_sequence_id));
				Ehit.addContent(Ehitseqid);

				// Fetched per hit only when sequences or alignments are requested; otherwise
				// hit_sequence_data keeps its previous value unused.
				if (p_sequences || p_alignments)
					hit_sequence_data = this.db_sequences.getSeqData(hit_sequence_id);

				if (p_sequences)
				{

					// hit-sequence-md5
					Element Ehitmd5 = new Element("hit-sequence-md5");
					Ehitmd5.addContent(hit_sequence_data.split("\t")[0]);
					Ehit.addContent(Ehitmd5);

					// hit-sequence-crc64
					Element Ehitcrc64 = new Element("hit-sequence-crc64");
					Ehitcrc64.addContent(hit_sequence_data.split("\t")[5]);
					Ehit.addContent(Ehitcrc64);

					// hit-sequence-length
					Element Ehitlength = new Element("hit-sequence-length");
					Ehitlength.addContent(hit_sequence_data.split("\t")[1]);
					Ehit.addContent(Ehitlength);

					// hit-sequence-selfscore
					Element Ehitselfscore = new Element("hit-sequence-selfscore");
					Ehitselfscore.addContent(hit_sequence_data.split("\t")[2]);
					Ehit.addContent(Ehitselfscore);

					// hit-sequence
					Element Ehitsequence = new Element("hit-sequence");
					Ehitsequence.addContent(hit_sequence_data.split("\t")[3]);
					Ehit.addContent(Ehitsequence);

					float Fhit_sequence_selfscore = Float.parseFloat(hit_sequence_data.split("\t")[2]);
					float Fhit_sequence_length = Float.parseFloat(hit_sequence_data.split("\t")[1]);

					float Fstart2 = hit_start2;
					float Fstop2 = hit_stop2;

					// scoreratio2
					Element Escoreratio2 = new Element("scoreratio2");
					Escoreratio2.addContent(ratio_format.format(Foptscore / Fhit_sequence_selfscore));
					Ehit.addContent(Escoreratio2);

					// lengthratio2
					Element Elengthratio2 = new Element("lengthratio2");
					Elengthratio2.addContent(ratio_format.format((Fstop2 - Fstart2) / Fhit_sequence_length));
					Ehit.addContent(Elengthratio2);

					// coverageratio
					Element Ecoverageratio = new Element("coverageratio");
					// Identity as a fraction times overlap, divided by the longer of the two
					// sequence lengths; e.g. identity 80, overlap 100, lengths 300 and 250 give
					// 0.8 * 100 / 300 = "0.267".
					Ecoverageratio.addContent(ratio_format.format(((Fident / 100) * hit_overlap) / Math.max(Fhit_sequence_length, Fquery_sequence_length)));
					Ehit.addContent(Ecoverageratio);
				}

				// Alignments enabled? If yes -> compute and display the alignment
				if (p_alignments)
				{
					try
					{

						// Lowercase letters are replaced by X in both sequences before alignment;
						// the record ids become the sequence names.
						Sequence swseq1 = new Sequence(query_sequence_data.split("\t")[3].replaceAll("[a-z]", "X"), String.valueOf(query_sequenceid), "", 1);

						Sequence swseq2 = new Sequence(hit_sequence_data.split("\t")[3].replaceAll("[a-z]", "X"), String.valueOf(hit_sequence_id), "", 1);

						// Any exception here, including one caused by settings that failed to
						// load, is logged and the hit is still written without alignment elements.
						Alignment alignment = SmithWatermanGotoh.align(swseq1, swseq2, jAligner_matrix, jAligner_gap_open, jAligner_gap_extent);

						// alignment-seq1offset
						Element Ealignment_seq1offset = new Element("alignment-seq1offset");
						Ealignment_seq1offset.addContent(String.valueOf(alignment.getStart1()));
						Ehit.addContent(Ealignment_seq1offset);

						// alignment-sequence1
						Element Ealignment_sequence1 = new Element("alignment-sequence1");
						Ealignment_sequence1.addContent(String.valueOf(alignment.getSequence1()));
						Ehit.addContent(Ealignment_sequence1);

						// alignment-markup
						Element Ealignment_markup = new Element("alignment-markup");
						Ealignment_markup.addContent(String.valueOf(alignment.getMarkupLine()));
						Ehit.addContent(Ealignment_markup);

						// alignment-seq2offset
						Element Ealignment_seq2offset = new Element("alignment-seq2offset");
						Ealignment_seq2offset.addContent(String.valueOf(alignment.getStart2()));
						Ehit.addContent(Ealignment_seq2offset);

						// alignment-sequence2
						Element Ealignment_sequence2 = new Element("alignment-sequence2");
						Ealignment_sequence2.addContent(String.valueOf(alignment.getSequence2()));
						Ehit.addContent(Ealignment_sequence2);

						// alignment-pretty
						Element Ealignment_pretty = new Element("alignment-pretty");
						Ealignment_pretty.addContent(jAligner_format.format(alignment));
						Ehit.addContent(Ealignment_pretty);
					}
					catch (Exception ex)
					{
						log.error("JAligner error: " + ex.toString() + " " + ex.getMessage());
					}
				}

				// get protein information, separate second level list
				int linepointer = 0;
				
				String [ ] prot_data;
				try
				{
					// The protein record is tab-separated; if the lookup throws, continue skips
					// the hit before it is added to the result, so the hit vanishes from the
					// output.
					prot_data = this.db_protein.getTitleOrg(hit_sequence_id).split("\t");
				}
				catch (Exception e)
				{
					continue;
				}

				// entries come in triples: protein id, description, organism id
				while (prot_data.length >= linepointer + 3)
				{
					Integer organism_id = Integer.valueOf(prot_data[linepointer + 2]);
					
					// Proteins of organisms outside the searched set are skipped, so a hit may end
					// up with no protein children.
					if (organisms_to_search.contains(organism_id))
					{
						
						SingleOrganism organism = this.db_organisms.getOrganism(organism_id);

						// protein
						Element EProtein = new Element("protein");

						String protein_id = "";
						Element Etitle = new Element("title");
						// JDOM rejects text with illegal XML characters; then the title stays
						// empty, but protein_id has already been assigned and is still used for
						// the link-out URL.
						try
						{
							protein_id = prot_data[linepointer];
							Etitle.addContent(protein_id);
						}
						catch (Exception ex)
						{
							log.error("Protein title contains illegal XML character: " + protein_id);
						}

						EProtein.addContent(Etitle);

						Element Edesc = new Element("desc");
						try
						{
							Edesc.addContent(prot_data[linepointer + 1]);
						}
						catch (Exception ex)
						{
							Edesc.addContent("illegal XML character");
						}

						EProtein.addContent(Edesc);

						// organism-name
						Element Eorganismname = new Element("organism-name");
						Eorganismname.addContent(organism.getName());
						EProtein.addContent(Eorganismname);

						// organism-descr
						Element Eorganismdescr = new Element("organism-descr");
						Eorganismdescr.addContent(organism.getDescr());
						EProtein.addContent(Eorganismdescr);

						// organism-sourcedb
						Element Eorganismsourcedb = new Element("organism-sourcedb");
						Eorganismsourcedb.addContent(organism.getSourceDbName());
						EProtein.addContent(Eorganismsourcedb);

						// organism-source
						Element Eorganismsource = new Element("organism-source");
						Eorganismsource.addContent(String.valueOf(organism.getSourceType()));
						EProtein.addContent(Eorganismsource);

						// organism-source-descr
						Element Eorganismsourcedescr = new Element("organism-source-descr");
						Eorganismsourcedescr.addContent(organism.getSourceDescr());
						EProtein.addContent(Eorganismsourcedescr);

						// linkout-url
						String url_template = organism.getURL();
						if (!url_template.equals(""))
						{

							Element Eurl = new Element("linkout-url");
							// In the organism's URL template %o becomes the source database name
							// and %i the protein id; replaceAll treats $ and \ in these values as
							// special replacement characters.
							Eurl.addContent(url_template.replaceAll("%o", organism.getSourceDbName()).replaceAll("%i", protein_id));
											
							EProtein.addContent(Eurl);
						}

						// organism-id
						Element Eorganismid = new Element("organism-id");
						Eorganismid.addContent(prot_data[linepointer + 2]);
						EProtein.addContent(Eorganismid);

						// Ncbi
						Element Encbi = new Element("ncbi");

						// ncbi-id
						Element Encbiid = new Element("ncbi-id");
						// Six ranks are looked up in a fixed order, and each rank the organism has
						// no node for is left out of the ncbi element.
						String Sncbiid = String.valueOf(organism.getTaxonomyNode());

						if (Sncbiid != null)
						{

							Encbiid.addContent(Sncbiid);
							Encbi.addContent(Encbiid);

							SingleTaxnode ranknode;

							ranknode = organism.getTaxonomy("superkingdom");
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

							ranknode = organism.getTaxonomy("family");
							if (ranknode != null)
							{

								Element id = new Element("id");
								Element name = new Element("name");

								id.addContent(String.valueOf(ranknode.getNodeID()));
								name.addContent(ranknode.getName());

								Element Efamily = new Element("family");

								Efamily.addContent(id);
								Efamily.addContent(name);
								Encbi.addContent(Efamily);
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
						}

						Ehit.addContent(EProtein);

					} // END if organism is searched

					linepointer += 3;

				} // END while prot_data >= linepointer + 3

				// Added after the protein loop, so hits skipped by the continue above never reach
				// the result.
				Eresult.addContent(Ehit);

			} // END if opt-score && eValue
		}
		Doc.setRootElement(Eresult);

		return Doc;
	}

	
	/**
	 * This private method generates a String from a Document.
	 * 
	 * @param document Jdom Document.
	 * @return String containing XML data.
	 */
	private String Doc2String(Document document)
	{
		
		// Raw format adds no indentation; UTF-8 is named in the XML declaration and lines are
		// separated by "\n".
		org.jdom.output.Format xmlformat = org.jdom.output.Format.getRawFormat();
		xmlformat.setEncoding("UTF-8");
		xmlformat.setLineSeparator("\n");
		XMLOutputter output = new XMLOutputter(xmlformat);
		
		String results = output.outputString(document);
		return results;
	}
}

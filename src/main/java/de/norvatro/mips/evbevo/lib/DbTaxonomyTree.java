/*
 * Answers taxonomy lookups over three key-value stores opened through DbAccess, and builds an XML
 * category tree from selected nodes. The constructor opens the stores and then calls
 * initChildNodes. That method reads the aggregated child lists and walks each node's parent chain
 * via getParentNode, caching for every node the children of all nodes beneath it. getAllChildNodes
 * serves from that cache and rebuilds it when the aggregated store reports a change, while the
 * other getters read the stores directly. getSelectedTaxTree expands dotted node paths into their
 * prefixes and recurses level by level, labelling each element with getNameByNode and
 * getRankByNode.
 */
package de.norvatro.mips.evbevo.lib;

import com.sleepycat.db.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class handles the representation of the taxonomy tree. It is a singleton
 * object and must then be accessed with the method getInstance().
 * 
 */
public class DbTaxonomyTree
{
	/**
	 * Ranks name classes for getNameByNode, from scientific name at 4 down to common name at 1;
	 * classes not listed here score 0.
	 */
	private Map score_by_class = new HashMap();

	private static final Logger log = Logger.getLogger("EvbevoDbTaxonomyTree");
	private static String taxnodesfilename = "ncbi_tax_node.txt";
	
	private static String taxnodesaggregatedfilename = "ncbi_tax_node.aggregated.txt";
	private static String taxnamesaggregatedfilename = "ncbi_tax_name.aggregated.txt";


	/**
	 * Records keyed by node id whose first tab field is the parent id and whose second is the
	 * rank, as read by getParentNode and getRankByNode.
	 */
	private DbAccess taxnode_db;

	/**
	 * Keyed by node id; the value is a tab-separated list of child node ids.
	 */
	private DbAccess taxnodeaggregated_db;
	/**
	 * Keyed by node id; the value is tab-separated triples whose first entry is a name and whose
	 * third is its class.
	 */
	private DbAccess taxnameaggregated_db;
	/**
	 * Maps an Integer node to the collected child lists of itself and every node below it, filled
	 * by initChildNodes.
	 */
	private Map childnodes_by_parent;

	private static volatile DbTaxonomyTree ourInstance = null;

	/**
	 * Double-checked lazy creation; the synchronized block keeps two threads from building two
	 * instances, and the volatile field from seeing a partly built one.
	 */
	public static DbTaxonomyTree getInstance()
	{
		if (ourInstance == null)
		{
			synchronized (DbTaxonomyTree.class)
			{
				if (ourInstance == null)
				{
					ourInstance = new DbTaxonomyTree();
				}
			}
		}
		return ourInstance;
	}

    private DbTaxonomyTree()
	{
		score_by_class.put("scientific name", new Integer(4));
		score_by_class.put("synonym", new Integer(3));
		score_by_class.put("equivalent name", new Integer(2));
		score_by_class.put("common name", new Integer(1));
		// The stores must be open before initChildNodes runs, since it reads the aggregated nodes
		// and calls getParentNode.
		taxnode_db = new DbAccess(taxnodesfilename);
		taxnodeaggregated_db = new DbAccess(taxnodesaggregatedfilename);
		taxnameaggregated_db = new DbAccess(taxnamesaggregatedfilename);
		initChildNodes();
	}
    
    private void initChildNodes(){
    	log.info("Starting initialization of childnodes_by_parent taxonomy hash");
		//Fill the map of child nodes for every node
		childnodes_by_parent=new HashMap();
		Cursor cursor=taxnodeaggregated_db.getCursor();
		boolean eof=false;
		while (!eof) {
			String[] pair_data = taxnodeaggregated_db.getNextPair(cursor);
		    String key = pair_data[0];
		    String value = pair_data[1];
		    // A null key from getNextPair marks the end of the cursor.
		    if (key==null){
		        eof=true;
		    } else if (!key.equals("parent_node")) {
		    	String[] nodes=value.split("\t");
		    	Collection child_nodes=new ArrayList();
		    	try {
			    	for (int i=0; i<nodes.length; i++) {
			    		Integer child_node = Integer.valueOf(nodes[i]);
			    		child_nodes.add(child_node);
			    	}
		    	} catch (Exception e) {
		    		// Parsing stops at the first bad id, but the ids read before it are still
		    		// stored: for 12, x, 5 only 12 is kept.
		    		log.error(new StringBuffer("Ignoring malformed child nodes value ").append(value).toString());
		    	}
		    	try {
		    		Integer node_key=Integer.valueOf(key);
			    	storeChildNodes(node_key,child_nodes);
			    	// The same list is also added to every ancestor, so each node ends up holding
			    	// the children of all nodes beneath it. The walk stops where a node's parent
			    	// equals itself; a missing record makes getParentNode return 0, so the chain
			    	// jumps to 0 and ends there once 0 is its own parent or also missing.
			    	int current_node=node_key.intValue();
			    	int parent_node=getParentNode(current_node);
			    	while (parent_node!=current_node){
			    		current_node=parent_node;
			    		storeChildNodes(Integer.valueOf(current_node), child_nodes);
			    		parent_node=getParentNode(current_node);
			    	} 
		    	} catch (Exception e) {
		    		log.error(new StringBuffer("Ignoring malformed node value ").append(key).toString());
		    	}
		    }
		    
		}
    	log.info(new StringBuffer("Taxonomy tree childs_by_parent successfully initialized (").append(childnodes_by_parent.size()).append(" nodes)").toString());
    }
    
    private void storeChildNodes(Integer node_key, Collection child_nodes) {
		// Creates the list on first use, so an ancestor gathers the lists of all its descendants
		// in one collection.
		if (!childnodes_by_parent.containsKey(node_key)) {
			childnodes_by_parent.put(node_key, new ArrayList());
		}
		((Collection) childnodes_by_parent.get(node_key)).addAll(child_nodes);
    }

	public synchronized String getRankByNode(int node)
	{
		String node_info = taxnode_db.get(String.valueOf(node));
		// A missing node, or a record with fewer than two fields, throws inside the try and yields
		// an empty string.
		try{
			return node_info.split("\t")[1];
		} catch (Exception e){
			return "";
		}
	}

	public synchronized String getNameByNode(int node)
	{
		//Return the name with right class
		String names_info = taxnameaggregated_db.get(String.valueOf(node));
		// Entries come in triples, so the loop steps by 3 and reads the name at i and the class at
		// i+2. The highest score wins and ties keep the earlier name. An unknown class scores 0,
		// which still beats the start value -1, so a node with only unlisted classes gets its
		// first name. Example: common name human followed by scientific name Homo sapiens gives
		// Homo sapiens. A missing record, or a field count not divisible by three, throws and
		// returns an empty string.
		try{
			String [] names = names_info.split("\t");
			String best_name="";
			int best_score=-1;
			for (int i=0;i<names.length;i+=3){
				String recent_name=names[i];
				String recent_class=names[i+2];
				int recent_score=0;
				if (score_by_class.containsKey(recent_class)){
					recent_score=((Integer)score_by_class.get(recent_class)).intValue();
				}
				if (recent_score > best_score){
					best_score=recent_score;
					best_name=recent_name;
				}
			}
			return best_name;
		} catch (Exception e){
			return "";
		}
	}

	public synchronized int getParentNode(int node)
	{
		String node_info = taxnode_db.get(String.valueOf(node));
		// Field 0 is the parent id; a missing or non-numeric record returns 0, which is where the
		// ancestor walk in initChildNodes ends.
		try{
			return Integer.parseInt(node_info.split("\t")[0]);
		} catch (Exception e){
			return 0;
		}
	}

	public synchronized Collection getChildNodes(int node)
	{
		// Reads only the direct list from the aggregated store, unlike getAllChildNodes, which
		// uses the cache. On a malformed value the error is logged and the ids parsed before the
		// bad one are returned.
		String nodes_info = taxnodeaggregated_db.get(String.valueOf(node));
		Collection nodes_vector = new ArrayList();
		if (nodes_info != null)
		{
			try
			{
				String[] nodes = nodes_info.split("\t");
				for (int i=0; i<nodes.length; i++) {
					nodes_vector.add(Integer.valueOf(nodes[i]));
				}
				return nodes_vector;
			}
			catch (Exception e)
			{
				log.error(new StringBuffer("Ignoring malformed child nodes value ").append(nodes_info).toString());
			}
		}
		else
		{
			return nodes_vector;
		}
		return nodes_vector;
	}

	public synchronized String getChildNodesString(int node)
	{
		// Joins the ids with tabs, so children 9 and 33 give 9, tab, 33; no children give an empty
		// string.
		Collection nodes_vector = getChildNodes(node);
		StringBuffer nodes_string = new StringBuffer();
		Iterator nodes_vector_it=nodes_vector.iterator();
		while (nodes_vector_it.hasNext()){
			Integer childnode = (Integer)nodes_vector_it.next();
			if (nodes_string.length()>0)
				nodes_string.append("\t");
			nodes_string.append(childnode);
		}
		return nodes_string.toString();
	}

	public synchronized Collection getAllChildNodes(int node_id) {
		// Rebuilds the cache when the aggregated store reports a change, so results follow store
		// updates.
		if (taxnodeaggregated_db.hasChanged()) {
	    	initChildNodes();
		}
		Integer node_id_key = Integer.valueOf(node_id);
		if (childnodes_by_parent.containsKey(node_id_key)) {
			// Returns the cached list itself, not a copy, so any change a caller makes to it shows
			// up in later calls; an unknown node gets a new empty list.
			return (Collection)childnodes_by_parent.get(node_id_key);
		} else {
			return new ArrayList();
		}
    }

	public synchronized String getAllChildNodesString(int node)
	{
		// Same tab joining as getChildNodesString, applied to the cached descendants.
		Collection nodes_vector = getAllChildNodes(node);
		StringBuffer nodes_string = new StringBuffer();
		Iterator nodes_vector_it=nodes_vector.iterator();
		while (nodes_vector_it.hasNext()){
			Integer childnode = (Integer)nodes_vector_it.next();
			if (nodes_string.length()>0)
				nodes_string.append("\t");
			nodes_string.append(childnode);
		}
		return nodes_string.toString();
	}
	
    public synchronized Document getSelectedTaxTree(Set needed_taxnodes) {
    	System.err.print("Writing taxonomy file...");
    	// The root element CATS receives the top-level CAT elements; depth starts at 0, and the
    	// empty path marks the root level.
    	Element cats = new Element("CATS");
    	int hir = 0;
    	String tax_element = "";
		parseTaxTree(tax_element,cats,hir,needed_taxnodes);
	    Document taxcat = new Document(cats);
	    return(taxcat);
    }
  
    private void parseTaxTree(String tax_element,Element cats,int hir,Set selected_taxnodes) {
    	Set needed_taxnodes = new HashSet();
    	Iterator selected_taxnodes_it = selected_taxnodes.iterator();
    	while (selected_taxnodes_it.hasNext()) {
    		String current_taxnode = (String)selected_taxnodes_it.next();
    		// Each entry is a dotted path of node ids, and every prefix is added: 1.2.7 yields 1,
    		// 1.2 and 1.2.7. This way intermediate levels appear even when only a leaf was
    		// selected.
    		String [] taxnode_elements = current_taxnode.replace('.','\t').split("\t");
    		for (int i=0;i<taxnode_elements.length;i++) {
    			String needed_taxnode = taxnode_elements[0];
    			for (int j=1;j<=i;j++) {
    				needed_taxnode = new StringBuffer(needed_taxnode).append(".").append(taxnode_elements[j]).toString(); 
    			}
    			needed_taxnodes.add(needed_taxnode);
    		}
    	}
    	// hir now names the depth being built; a path with hir ids belongs to it.
    	hir++;
    	HashSet children = new HashSet();
	    Iterator itnodes = needed_taxnodes.iterator();
	    while (itnodes.hasNext()) {
	    	String current_key=(String)itnodes.next();
	    	String[] key_elements=current_key.replace('.','\t').split("\t");
	    	// A key is a child of tax_element when it starts with that path plus a dot and has
	    	// exactly hir ids; the dot keeps 1 from matching 10.4. At the root, any one-id path
	    	// qualifies.
	    	if ((current_key.startsWith(new StringBuffer(tax_element).append(".").toString()) || tax_element.equals("")) && key_elements.length==hir) {
	    		children.add(current_key);
	    	}
	    }
	    Iterator itc = children.iterator();
	    while (itc.hasNext()) {
	    	String child = (String)itc.next();
	    	String[] child_elements = child.replace('.','\t').split("\t");
	    	// The last id in the path is the node whose name and rank are looked up.
	    	int child_nodeid = Integer.parseInt(child_elements[child_elements.length-1]);
	    	String element_name=getNameByNode(child_nodeid);
	    	String element_rank=getRankByNode(child_nodeid);
	    	Element cat = new Element("CAT");
	    	cat.setAttribute("HIR",String.valueOf(hir));
	    	// SPACE holds two dots per level below the top, so HIR 3 gives four dots.
	    	cat.setAttribute("SPACE",repeat(".",(hir-1)*2));
	    	cat.setAttribute("id",child);
	    	Element cat_descr = new Element("CAT_DESCR");
	    	cat_descr.addContent(element_name);
	    	Element cat_rank = new Element("CAT_RANK");
	    	cat_rank.addContent(element_rank);
	    	cat.addContent(cat_descr);
	    	cat.addContent(cat_rank);
	    	cats.addContent(cat);
	    	// Recursing with the new CAT as the parent nests deeper levels inside it; the expanded
	    	// set is passed on, and expanding it again adds nothing new. Sibling order follows
	    	// HashSet iteration, not node order.
	    	parseTaxTree(child,cat,hir,needed_taxnodes);
	    }
    }

    private String repeat(String src, int repeat){
    	StringBuffer buf = new StringBuffer();
    	for (int i=0;i<repeat;i++){
    		buf.append(src);
    	}
    	return(buf.toString());
    }
}

/*
 * Loads every organism record from the organism table into memory at construction, joins each with
 * its protein source description and proteome size, and walks the taxonomy tree upward to attach
 * the nodes of selected ranks. The records sit in one map by organism id, plus two id indexes: one
 * by taxonomy node and one by collection type. Each public lookup, directly or through another
 * lookup, first calls checkUpdated, which rebuilds all three maps when the organism table reports
 * a change. The String variants join ids with tabs, and the valid filters drop ids below a
 * threshold.
 */
package de.norvatro.mips.evbevo.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// singleton
public class DbOrganism {

  // Logging
  private static final org.jboss.logging.Logger log = org.jboss.logging.Logger.getLogger("EvbevoDbOrganism");

  /**
   * Table names passed to DbAccess; the organism table is the main one, and the other two only
   * supply extra fields per organism.
   */
  private static String organismfilename = "organism.txt";
  private static String proteomsizefilename = "proteom_size.txt";
  private static String proteinsourcefilename = "protein_source.txt";

  /**
   * Only organism_db is checked in checkUpdated, so a change to the proteome size or source table
   * alone does not trigger a reload.
   */
  private DbAccess organism_db;
  private DbAccess proteomsize_db;
  private DbAccess proteinsource_db;

  private DbTaxonomyTree taxonomy_tree;


  // caching the organisms by organism id
  private Map organisms;

  // caching organism ids by taxonomy node
  private Map organisms_by_taxnode;

  // caching organism ids by collection type
  private Map organisms_by_collectiontype;

  /**
   * Taxonomy ranks that addRank records on an organism; nodes of any other rank are passed through
   * but not stored.
   */
  private Set ranks_of_interest = new HashSet();


  /**
   * volatile makes a thread that sees a non-null reference also see the fully built instance,
   * which the unlocked first check in getInstance depends on.
   */
  private static volatile DbOrganism ourInstance = null;

  /**
   * Double-checked locking: the lock is taken only while the instance is still null, and the
   * second check stops two racing threads from both constructing it.
   */
  public static DbOrganism getInstance() {
    if (ourInstance == null) {
      synchronized(DbOrganism.class) {
        if (ourInstance == null) {
          ourInstance = new DbOrganism();
        }
      }
    }
    return ourInstance;
  }

  /**
   * The ranks and taxonomy_tree must be set before initOrganisms runs, because addRank reads both
   * while each organism is loaded.
   */
  private DbOrganism() {
    // setting this ranks is enough to show the main organism classification
    ranks_of_interest.add("superkingdom");
    ranks_of_interest.add("kingdom");
    ranks_of_interest.add("phylum");
    ranks_of_interest.add("class");
    ranks_of_interest.add("family");
    ranks_of_interest.add("species");

    // initializing access object
    organism_db = new DbAccess(organismfilename);
    proteomsize_db = new DbAccess(proteomsizefilename);
    proteinsource_db = new DbAccess(proteinsourcefilename);

    // initializing taxonomy tree
    taxonomy_tree = DbTaxonomyTree.getInstance();

    initOrganisms();
  }

  // initializing data
  private void initOrganisms() {
    // Fresh maps on every call, so a reload replaces the cached data instead of merging into it.
    organisms = new HashMap();
    organisms_by_taxnode = new HashMap();
    organisms_by_collectiontype = new HashMap();
    Map all_entries = organism_db.getAll();
    Iterator all_entries_en = all_entries.keySet().iterator();
    while (all_entries_en.hasNext()) {
      String key = (String)all_entries_en.next();
      String value = (String)all_entries.get(key);
      // The entry keyed "organism_id" is skipped; every other key must parse as an integer or the
      // outer catch drops it.
      if (!key.equals("organism_id")) {
        try {
          int organism_id = Integer.parseInt(key);
          // Expected tab-separated fields in order: taxonomy node, name, description, source db
          // name, last update, valid, collection type, source.
          String[] parts = value.split("\t");
          int ncbi_tax_node = Integer.parseInt(parts[0]);
          String name = parts[1];
          String description = parts[2];
          String source_db_name = parts[3];
          String last_update = parts[4];
          int valid = Integer.parseInt(parts[5]);
          int collection_type = Integer.parseInt(parts[6]);
          int source = Integer.parseInt(parts[7]);
          // retrieving source and URL information
          String source_descr = "";
          String url = "";
          // A failed source lookup only logs; the organism is still kept, with an empty
          // description and URL.
          try {
            String[] source_info = proteinsource_db.get(String.valueOf(source)).split("\t");
            source_descr = source_info[0];
            if (source_info.length > 1) {
              url = source_info[1];
            }
          } catch (Exception e) {
            log.error("Could not get source info for organism "+key);
          }
          int proteom_size;
          // Only NumberFormatException is caught here, so a proteome size that does not parse
          // becomes 0 instead of dropping the organism.
          try {
            proteom_size = Integer.parseInt(proteomsize_db.get(key));
          } catch (NumberFormatException e) {
            proteom_size = 0;
            log.error("Could not find proteom size for organism "+key+" (assuming 0)");
          }
          // creating the right class with taxonomic tree information
          SingleOrganism organism = new SingleOrganism(organism_id, ncbi_tax_node, valid, collection_type, name, description, source_db_name, source, source_descr, url, proteom_size);
          // adding the "ranks of interest"
          addRank(ncbi_tax_node, organism);
          Integer organism_id_key = new Integer(organism_id);
          organisms.put(organism_id_key, organism);

          // we do this only for "real" organisms
          if (collection_type == 0) {
            // Only collection type 0 is indexed by taxonomy node, so getOrganismsByTaxonomy never
            // returns organisms of other collection types.
            Integer ncbi_tax_node_key = new Integer(ncbi_tax_node);
            if (!organisms_by_taxnode.containsKey(ncbi_tax_node_key)) {
              organisms_by_taxnode.put(ncbi_tax_node_key, new ArrayList());
            }
            ((Collection)organisms_by_taxnode.get(ncbi_tax_node_key)).add(organism_id_key);
          }

          // for all organisms
          Integer collectiontype_key = new Integer(collection_type);
          // Every organism is indexed by collection type; for example, an entry with collection
          // type 2 is added to the list under key 2 but not to the taxonomy index.
          if (!organisms_by_collectiontype.containsKey(collectiontype_key)) {
            organisms_by_collectiontype.put(collectiontype_key, new ArrayList());
          }
          ((Collection)organisms_by_collectiontype.get(collectiontype_key)).add(organism_id_key);

        } catch (Exception e) {
          // Any failure while parsing, such as fewer than eight fields or a non-numeric number
          // field, skips just this entry and logs it.
          log.error("Ignoring invalid organism entry "+key+" "+value, e);
        }
      }
    }
    log.info(organisms.size()+" organisms successfully initialized.");
  }

  /**
   * Climbs from the node to the root, storing a SingleTaxnode for every node whose rank is of
   * interest; for node 5 with parent 3, whose parent 1 is its own parent, it visits 5, 3 and then
   * 1.
   */
  private void addRank(int ncbi_tax_node, SingleOrganism organism) {
    String rank = taxonomy_tree.getRankByNode(ncbi_tax_node);
    int parent_node = taxonomy_tree.getParentNode(ncbi_tax_node);
    if (!ranks_of_interest.contains(rank)) {
      ;  // do nothing
    } else {
      String name = taxonomy_tree.getNameByNode(ncbi_tax_node);
      SingleTaxnode this_node = new SingleTaxnode(ncbi_tax_node, parent_node, name, rank);
      organism.setTaxonomy(rank, this_node);
    }
    // the root node is its own parent, so the recursion stops there
    if (parent_node != ncbi_tax_node) {
      addRank(parent_node, organism);
    }
  }

  /**
   * Called at the start of each public lookup, directly or through another lookup; a reported
   * change makes initOrganisms rebuild the organism map and both indexes.
   */
  private void checkUpdated() {
    // we simply clear the data and read it again from the database
    if (organism_db.hasChanged()) {
      organisms.clear();
      initOrganisms();
    }
  }


  // methods
  synchronized public SingleOrganism getOrganism(int organism_id) {
    checkUpdated();
    Integer organism_id_key = new Integer(organism_id);
    // An unknown id gives null; filterByValid relies on this and treats the resulting
    // NullPointerException as a reason to drop the id.
    if (organisms.containsKey(organism_id_key)) {
      return (SingleOrganism)organisms.get(organism_id_key);
    } else {
      return null;
    }
  }

  synchronized public String getOrganismString(int organism_id) {
    checkUpdated();
    Integer organism_id_key = new Integer(organism_id);
    if (organisms.containsKey(organism_id_key)) {
      return ((SingleOrganism)organisms.get(organism_id_key)).toString();
    } else {
      // Unknown ids give an empty string rather than null.
      return "";
    }
  }

  synchronized public Collection getAllOrganisms() {
    checkUpdated();
    // A new list of the keys is returned, so callers can change it without touching the cache.
    Collection all_organisms = new ArrayList();
    all_organisms.addAll(organisms.keySet());
    return all_organisms;
  }

  /**
   * Joins the ids with tabs, such as ids 3 and 7 giving "3\t7"; order follows HashMap iteration,
   * and no organisms gives "".
   */
  synchronized public String getAllOrganismsString() {
    Collection orgs_vector = getAllOrganisms();
    StringBuffer orgs_string = new StringBuffer();
    Iterator orgs_vector_it = orgs_vector.iterator();
    while (orgs_vector_it.hasNext()) {
      Integer organism = (Integer)orgs_vector_it.next();
      if (orgs_string.length() > 0) orgs_string.append("\t");
      orgs_string.append(organism);
    }
    return orgs_string.toString();
  }

  /**
   * Collects real organisms attached to the node or any node below it; the node is added to a
   * copy of the tree's child list.
   */
  synchronized public Collection getOrganismsByTaxonomy(int node_id) {
    checkUpdated();
    Collection selected_organisms = new ArrayList();
    // The child nodes are copied into a new list, so adding the start node below leaves the tree's
    // own collection unchanged.
    Collection selected_nodes = new ArrayList(taxonomy_tree.getAllChildNodes(node_id));
    // don't forget the top one...
    selected_nodes.add(node_id);
    Iterator nodes_it = selected_nodes.iterator();
    while (nodes_it.hasNext()) {
      Integer node_id_key = (Integer)nodes_it.next();
      if (organisms_by_taxnode.containsKey(node_id_key)) {
        selected_organisms.addAll((Collection)organisms_by_taxnode.get(node_id_key));
      }
    }
    return selected_organisms;
  }

  synchronized public String getOrganismsStringByTaxonomy(int node_id) {
    Collection orgs_vector = getOrganismsByTaxonomy(node_id);
    StringBuffer orgs_string = new StringBuffer();
    Iterator orgs_vector_it = orgs_vector.iterator();
    while (orgs_vector_it.hasNext()) {
      Integer organism = (Integer)orgs_vector_it.next();
      if (orgs_string.length() > 0) orgs_string.append("\t");
      orgs_string.append(organism);
    }
    return orgs_string.toString();
  }

  synchronized public Collection getOrganismsByCollectiontype(int collection_type) {
    checkUpdated();
    // A copy of the indexed list is returned, and an unknown collection type gives an empty list.
    Collection selected_organisms = new ArrayList();
    Integer collectiontype_key = new Integer(collection_type);
    if (organisms_by_collectiontype.containsKey(collectiontype_key)) {
      selected_organisms.addAll((Collection)organisms_by_collectiontype.get(collectiontype_key));
    }
    return selected_organisms;
  }

  synchronized public String getOrganismsStringByCollectiontype(int collection_type) {
    Collection orgs_vector = getOrganismsByCollectiontype(collection_type);
    StringBuffer orgs_string = new StringBuffer();
    Iterator orgs_vector_it = orgs_vector.iterator();
    while (orgs_vector_it.hasNext()) {
      Integer organism = (Integer)orgs_vector_it.next();
      if (orgs_string.length() > 0) orgs_string.append("\t");
      orgs_string.append(organism);
    }
    return orgs_string.toString();
  }

  /**
   * Changes the passed set in place; ids are gathered first and removed after the loop, since
   * removing during iteration would break the iterator. With min_valid 2, an id whose valid number
   * is 1 is dropped, and an unknown id is dropped too.
   */
  synchronized public void filterByValid(Set organisms, int min_valid) {
    Iterator organisms_it = organisms.iterator();
    Set organisms_to_remove = new HashSet();
    while (organisms_it.hasNext()) {
      Integer organism = (Integer)organisms_it.next();
      try {
        if (getOrganism(organism).getValidnr() < min_valid) {
          organisms_to_remove.add(organism);
        }
      } catch (NullPointerException e) {
        organisms_to_remove.add(organism);
      }
    }
    organisms.removeAll(organisms_to_remove);
  }

  synchronized public String filterOrgStringByValid(String organisms, int min_valid) {
    // converting organisms string into set
    Set orgs = new HashSet();
    // Each tab-separated token must parse as an integer; an empty input string yields one empty
    // token, for which new Integer throws NumberFormatException.
    String organisms_list[] = organisms.split("\t");
    for (int i = 0; i < organisms_list.length; i++) {
      orgs.add(new Integer(organisms_list[i]));
    }
    filterByValid(orgs, min_valid);
    StringBuffer orgs_string = new StringBuffer();
    Iterator orgs_vector_it = orgs.iterator();
    while (orgs_vector_it.hasNext()) {
      Integer organism = (Integer)orgs_vector_it.next();
      if (orgs_string.length() > 0) orgs_string.append("\t");
      orgs_string.append(organism);
    }
    return orgs_string.toString();
  }

}

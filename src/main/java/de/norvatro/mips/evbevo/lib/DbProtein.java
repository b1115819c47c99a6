/*
 * Serves protein and sequence lookups over five key-value tables opened when the singleton is
 * created: title plus organism to sequence id, sequence id to aggregated protein entries, sequence
 * id to organism ids, organism id to sequence ids, and a full-text word index. Most lookups return
 * the stored string unchanged, while the organism and protein helpers split tab-separated values
 * into sets and join them back with tabs. getProtsByOrg chains two tables, going from an organism
 * to its sequence ids and then keeping only protein entries tagged with that same organism.
 */
package de.norvatro.mips.evbevo.lib;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// singleton
public class DbProtein {

  // Logging
  private static final org.jboss.logging.Logger log = org.jboss.logging.Logger.getLogger("EvbevoDbProtein");

  private static String proteinbytitlefilename = "protein_by_title.txt";
  private static String proteinaggregatedfilename = "protein.aggregated.txt";
  private static String seqorgaggregatedfilename = "sequence_organism.aggregated.txt";
  private static String seqbyorgaggregatedfilename = "sequence_by_organism.aggregated.txt";
  private static String fulltextindexfilename = "fulltextindex.txt";

  private DbAccess proteinbytitle_db = new DbAccess(proteinbytitlefilename);
  private DbAccess proteinaggregated_db = new DbAccess(proteinaggregatedfilename);
  private DbAccess seqorgaggregated_db = new DbAccess(seqorgaggregatedfilename);
  private DbAccess seqbyorgaggregated_db = new DbAccess(seqbyorgaggregatedfilename);
  private DbAccess fulltextindex_db = new DbAccess(fulltextindexfilename);


  private static volatile DbProtein ourInstance = null;

  /**
   * Same double-checked locking as the other singletons, which relies on the volatile field.
   */
  public static DbProtein getInstance() {
    if (ourInstance == null) {
      synchronized(DbProtein.class) {
        if (ourInstance == null) {
          ourInstance = new DbProtein();
        }
      }
    }
    return ourInstance;
  }

  private DbProtein() {
  }

  /**
   * The key is the title, a space and the organism id, such as "abc 12"; a missing or non-numeric
   * result gives 0, so 0 means not found.
   */
  public synchronized int getSeqId(String title, int org) {
    String result = proteinbytitle_db.get(title+" "+org);
    try {
      return Integer.parseInt(result);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Not synchronized; returns the raw aggregated entry for the sequence, which getProtsByOrg reads
   * as tab-separated triples.
   */
  public String getTitleOrg(int sequence_id) {
    return proteinaggregated_db.get(String.valueOf(sequence_id));
  }

  public String getSeqIDsByFulltextWord(String fulltextword) {
    return fulltextindex_db.get(fulltextword);
  }

  /**
   * A sequence with no entry gives an empty set, not null; every token of an existing entry must
   * parse as an integer.
   */
  synchronized public Set getOrgsBySequence(int sequence_id) {
    Set organisms = new HashSet();
    String found_organisms = seqorgaggregated_db.get(String.valueOf(sequence_id));
    if (found_organisms != null) {
      String[] parts = found_organisms.split("\t");
      for (int i = 0; i < parts.length; i++) {
        organisms.add(new Integer(parts[i]));
      }
      return organisms;
    } else {
      return organisms;
    }
  }

  // returns a list of organism IDs, separated by tab
  synchronized public String getOrgsBySequenceString(int sequence_id) {
    Set organisms = getOrgsBySequence(sequence_id);
    StringBuffer orgs_string = new StringBuffer();
    Iterator orgs_vector_it = organisms.iterator();
    while (orgs_vector_it.hasNext()) {
      Integer organism = (Integer)orgs_vector_it.next();
      if (orgs_string.length() > 0) orgs_string.append("\t");
      orgs_string.append(organism);
    }
    return orgs_string.toString();
  }

  /**
   * Not synchronized; returns the raw tab-separated sequence ids stored for the organism.
   */
  public String getSeqsByOrg(int organism_id) {
    return seqbyorgaggregated_db.get(String.valueOf(organism_id));
  }

  /**
   * A HashSet is used, so a title found through several sequences appears once; an organism
   * without sequences gives an empty set.
   */
  synchronized public Collection getProtsByOrg(int organism_id) {
    Collection proteins = new HashSet();
    // get the sequences associated with the organism
    String found_sequences = getSeqsByOrg(organism_id);
    if (found_sequences == null) {
      return proteins;
    }
    String[] sequences = found_sequences.split("\t");
    for (int i = 0; i < sequences.length; i++) {
      // Every stored sequence id must parse as an integer, or parseInt throws out of this method.
      int sequence_id = Integer.parseInt(sequences[i]);
      // get the entry of the protein.aggregated file
      String[] proteins_for_this_seq = getTitleOrg(sequence_id).split("\t");
      // Steps through triples, taking the title from the first field and the organism from the
      // third; for "A\tx\t5\tB\ty\t7" and organism 5, only "A" is added.
      for (int j = 0; j < proteins_for_this_seq.length; j = j + 3) {
        // only add a protein to the collection if it is associated to that organism
        int this_organism = Integer.parseInt(proteins_for_this_seq[j + 2]);
        if (this_organism == organism_id) {
          proteins.add(proteins_for_this_seq[j]);
        }
      }
    }
    return proteins;
  }

  // returns a list of titles, separated by tab
  synchronized public String getProtsByOrgString(int organism_id) {
    Collection proteins = getProtsByOrg(organism_id);
    StringBuffer prots_string = new StringBuffer();
    Iterator prots_vector_it = proteins.iterator();
    while (prots_vector_it.hasNext()) {
      String protein = (String)prots_vector_it.next();
      if (prots_string.length() > 0) prots_string.append("\t");
      prots_string.append(protein);
    }
    return prots_string.toString();
  }

  synchronized public boolean containedSequence(int sequence_id, Set organisms) {
    // without an organisms set, every sequence is approved
    boolean sequence_contained = true;
    if (organisms != null) {
      sequence_contained = false;
      String found_organisms = seqorgaggregated_db.get(String.valueOf(sequence_id));
      if (found_organisms != null) {
        String[] parts = found_organisms.split("\t");
        for (int i = 0; i < parts.length; i++) {
          // The first match ends the loop; for stored organisms "4\t9" and a set holding 9, the
          // match happens at the second token.
          if (organisms.contains(new Integer(parts[i]))) {
            sequence_contained = true;
            break;
          }
        }
      }
    }
    return sequence_contained;
  }

  // organisms has to be a list of organisms, separated by "\t"
  synchronized public boolean containedSequenceByOrgString(int sequence_id, String organisms) {
    // Each tab-separated token must parse as an integer; an empty string yields one empty token,
    // which new Integer rejects.
    Set organisms_set = new HashSet();
    String organisms_list[] = organisms.split("\t");
    for(int i = 0; i < organisms_list.length; i++) {
      organisms_set.add(new Integer(organisms_list[i]));
    }
    return containedSequence(sequence_id, organisms_set);
  }

}

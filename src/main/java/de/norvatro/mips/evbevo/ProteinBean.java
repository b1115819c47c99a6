/*
 * Answers sequence queries by forwarding each call to the shared DbProtein instance, which does
 * the work; the bean keeps only that reference.
 */
package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.DbProtein;

import java.util.Collection;
import java.util.Set;

import javax.ejb.SessionBean;

public abstract class ProteinBean
  implements SessionBean
{
  /**
   * Set once in the constructor from DbProtein.getInstance.
   */
  private DbProtein db_protein;

  public ProteinBean()
  {
    super();
    db_protein = DbProtein.getInstance();
  } // ProteinBean()

  public int getProteinSeqID(String title, int org)
  {
    // Delegates to getSeqId, so the id and any not-found result are as DbProtein defines them.
    return db_protein.getSeqId(title, org);
  }

  public String getProteinData(int sequence_id)
  {
    // The data string is what DbProtein.getTitleOrg returns for the id.
    return db_protein.getTitleOrg(sequence_id);
  }

  public Set getOrgsBySequence(int sequence_id)
  {
    return db_protein.getOrgsBySequence(sequence_id);
  }

  public String getOrgsBySequenceString(int sequence_id)
  {
    return db_protein.getOrgsBySequenceString(sequence_id);
  }

  public String getSeqsByOrg(int organism_id)
  {
    return db_protein.getSeqsByOrg(organism_id);
  }

  public Collection getProtsByOrg(int organism_id)
  {
    return db_protein.getProtsByOrg(organism_id);
  }

  public String getProtsByOrgString(int organism_id)
  {
    return db_protein.getProtsByOrgString(organism_id);
  }

  public boolean containedSequence(int sequence_id, Set organisms)
  {
    // Whether the sequence belongs to the given organisms is decided entirely by DbProtein.
    return db_protein.containedSequence(sequence_id, organisms);
  }

  public boolean containedSequenceByOrgString(int sequence_id, String organisms)
  {
    return db_protein.containedSequenceByOrgString(sequence_id, organisms);
  }
} // ProteinBean

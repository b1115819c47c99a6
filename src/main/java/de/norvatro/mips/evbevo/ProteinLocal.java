/*
 * Local form of the Protein queries, called within the same JVM and so declaring no
 * RemoteException; Set and Collection results are returned by reference rather than serialized.
 */
package de.norvatro.mips.evbevo;

import java.util.Collection;
import java.util.Set;

/**
 * Search and lookup of Sequences and their data.
 */
public interface ProteinLocal
  extends javax.ejb.EJBLocalObject
{

  public abstract int getProteinSeqID(String title, int org);

  public abstract String getProteinData(int sequence_id);

  public abstract Set getOrgsBySequence(int sequence_id);

  public abstract String getOrgsBySequenceString(int sequence_id);

  public abstract String getSeqsByOrg(int organism_id);

  public abstract Collection getProtsByOrg(int organism_id);

  public abstract String getProtsByOrgString(int organism_id);

  /**
   * Checks sequence_id against a Set of organisms; the ByOrgString form takes them as a string.
   */
  public abstract boolean containedSequence(int sequence_id, Set organisms);

  public abstract boolean containedSequenceByOrgString(int sequence_id,
                                             String organisms);

}

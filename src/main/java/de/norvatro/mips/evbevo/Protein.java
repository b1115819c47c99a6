/*
 * Remote view of the sequence queries that ProteinBean answers by delegating to DbProtein, so
 * every method declares RemoteException. Several lookups come in pairs, one returning a Set or
 * Collection and one returning a String.
 */
package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * Search and lookup of Sequences and their data.
 */
public interface Protein
  extends EJBObject
{

  /**
   * Maps a title within organism org to the numeric sequence id.
   */
  public abstract int getProteinSeqID(String title, int org)
    throws RemoteException;

  public abstract String getProteinData(int sequence_id)
    throws RemoteException;

  public abstract Set getOrgsBySequence(int sequence_id)
    throws RemoteException;

  public abstract String getOrgsBySequenceString(int sequence_id)
    throws RemoteException;

  public abstract String getSeqsByOrg(int organism_id)
    throws RemoteException;

  public abstract Collection getProtsByOrg(int organism_id)
    throws RemoteException;

  public abstract String getProtsByOrgString(int organism_id)
    throws RemoteException;

  public abstract boolean containedSequence(int sequence_id, Set organisms)
    throws RemoteException;

  /**
   * Same test as containedSequence, with the organisms given as a string.
   */
  public abstract boolean containedSequenceByOrgString(int sequence_id,
                                             String organisms)
    throws RemoteException;

}

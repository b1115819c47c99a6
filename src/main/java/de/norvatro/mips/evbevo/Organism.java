package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.SingleOrganism;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * Methods to fetch all sorts of information about the organisms in
 * EVBEVO, for example name, collection status, ...
 */
public interface Organism
  extends EJBObject
{

  /**
   * Returns the data for one organism by id.
   */
  public abstract SingleOrganism getOrganism(int organism_id)
    throws RemoteException;

  public abstract String getOrganismString(int organism_id)
    throws RemoteException;

  /**
   * Returns every organism known to the database.
   */
  public abstract Collection getAllOrganisms()
    throws RemoteException;

  public abstract String getAllOrganismsString()
    throws RemoteException;

  /**
   * Returns the organisms under the taxonomy node node_id.
   */
  public abstract Collection getOrganismsByTaxonomy(int node_id)
    throws RemoteException;

  public abstract String getOrganismsStringByTaxonomy(int node_id)
    throws RemoteException;

  /**
   * Returns the organisms with the given collection type.
   */
  public abstract Collection getOrganismsByCollectiontype(int collection_type)
    throws RemoteException;

  public abstract String getOrganismsStringByCollectiontype(int collection_type)
    throws RemoteException;

  /**
   * Filters the given set by min_valid and returns it; a remote caller's own set stays as it was.
   */
  public abstract Set filterByValid(Set organisms, int min_valid)
    throws RemoteException;

  /**
   * String form of filterByValid that returns the filtered list as a string.
   */
  public abstract String filterOrgStringByValid(String organisms, int min_valid)
    throws RemoteException;

}

package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.SingleOrganism;

import java.util.Collection;
import java.util.Set;

/**
 * Methods to fetch all sorts of information about the organisms in
 * EVBEVO, for example name, collection status, ...
 */
public interface OrganismLocal
  extends javax.ejb.EJBLocalObject
{

  /**
   * Local view of Organism with the same methods, without RemoteException.
   */
  public abstract SingleOrganism getOrganism(int organism_id);

  public abstract String getOrganismString(int organism_id);

  public abstract Collection getAllOrganisms();

  public abstract String getAllOrganismsString();

  public abstract Collection getOrganismsByTaxonomy(int node_id);

  public abstract String getOrganismsStringByTaxonomy(int node_id);

  public abstract Collection getOrganismsByCollectiontype(int collection_type);

  public abstract String getOrganismsStringByCollectiontype(int collection_type);

  /**
   * Filters the given set in place and returns it, as in the remote interface.
   */
  public abstract Set filterByValid(Set organisms, int min_valid);

  public abstract String filterOrgStringByValid(String organisms, int min_valid);

}

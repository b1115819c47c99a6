/*
 * Serves organism queries by passing every call straight to the shared DbOrganism instance, adding
 * no logic of its own except in filterByValid. Paired methods return either objects (Collection or
 * SingleOrganism) or the String forms that DbOrganism builds.
 */
package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.DbOrganism;
import de.norvatro.mips.evbevo.lib.SingleOrganism;

import java.util.Collection;
import java.util.Set;

import javax.ejb.SessionBean;

public abstract class OrganismBean
  implements SessionBean
{
  /**
   * Obtained from DbOrganism.getInstance in the constructor; all queries go through it.
   */
  private DbOrganism db_organism;

  public OrganismBean()
  {
    super();
    db_organism = DbOrganism.getInstance();
  } // OrganismBean()

  /**
   * No check on organism_id here; what an unknown id yields is up to DbOrganism.
   */
  public SingleOrganism getOrganism(int organism_id)
  {
    return db_organism.getOrganism(organism_id);
  }

  public String getOrganismString(int organism_id)
  {
    return db_organism.getOrganismString(organism_id);
  }

  public Collection getAllOrganisms()
  {
    return db_organism.getAllOrganisms();
  }

  public String getAllOrganismsString()
  {
    return db_organism.getAllOrganismsString();
  }

  public Collection getOrganismsByTaxonomy(int node_id)
  {
    return db_organism.getOrganismsByTaxonomy(node_id);
  }

  public String getOrganismsStringByTaxonomy(int node_id)
  {
    return db_organism.getOrganismsStringByTaxonomy(node_id);
  }

  public Collection getOrganismsByCollectiontype(int collection_type)
  {
    return db_organism.getOrganismsByCollectiontype(collection_type);
  }

  public String getOrganismsStringByCollectiontype(int collection_type)
  {
    return db_organism.getOrganismsStringByCollectiontype(collection_type);
  }

  /**
   * The set is changed in place by DbOrganism and returned, so that remote callers get it back.
   */
  public Set filterByValid(Set organisms, int min_valid)
  {
    db_organism.filterByValid(organisms, min_valid);
    // Local callers therefore receive the very Set object they passed in.
    return organisms;
  }

  /**
   * Unlike filterByValid, the string form returns the result that DbOrganism builds.
   */
  public String filterOrgStringByValid(String organisms, int min_valid)
  {
    return db_organism.filterOrgStringByValid(organisms, min_valid);
  }
}

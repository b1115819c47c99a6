/*
 * Holds one organism's descriptive fields, fixed at construction, plus a map from string keys to
 * SingleTaxnode entries that callers fill afterwards through setTaxonomy. Being Serializable, it
 * carries that map and its SingleTaxnode values along when serialized.
 */
package de.norvatro.mips.evbevo.lib;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SingleOrganism implements Serializable
{
  private int organismID;

  // instance data
  private int tax_node;
  
  private String name;

  private String descr;

  private String source_db;
  
  private int source_type; 
  
  private String source_descr;
  
  private String url;
  
  private int validnr;

  private int collection_type; 
  
  private int proteom_size; 
  
  /**
   * Starts empty and is filled only through setTaxonomy.
   */
  private Map taxonomy;

  // constructor
  public SingleOrganism(int organismID, int tax_node, int validnr, int collection_type, String name, String descr, String source_db_name, int source, String source_descr, String url, int proteom_size)
  {
    // The argument order differs from the field order: validnr and collection_type come before
    // name, and the source type is passed as source.
    this.organismID = organismID;
    this.tax_node = tax_node;
    this.validnr = validnr;
    this.collection_type = collection_type;
    this.name=name;
    this.descr=descr;
    this.source_db=source_db_name;
    this.source_type=source;
    this.source_descr=source_descr;
    this.url=url;
    this.proteom_size=proteom_size;
    taxonomy=new HashMap();
  }

  public int getOrganismID() {
  	return organismID;
  }
  
  public int getTaxonomyNode() {
  	return tax_node;
  }
  
  public int getValidnr()
  {
    return validnr;
  }

  public int getCollectionType()
  {
    return collection_type;
  }

  public String getName() {
  	return name;
  }

  public String getDescr() {
  	return descr;
  }
  
  public String getSourceDbName() {
  	return source_db;
  }

  public int getSourceType() {
  	return source_type;
  }

  public String getSourceDescr() {
  	return source_descr;
  }

  public String getURL() {
  	return url;
  }

  public int getProteomsize() {
  	return proteom_size;
  }

  public void setTaxonomy(String key, SingleTaxnode value) {
  	// A repeated key replaces the earlier node.
  	taxonomy.put(key,value);
  }

  public SingleTaxnode getTaxonomy(String key) {
  	// An absent key returns null.
  	if (taxonomy.containsKey(key)){
  	  return (SingleTaxnode)taxonomy.get(key);
	} else {
	  return null;
	}
  }
  
  public String toString()
  {
    // Tab-joined fields in a fixed order: id, taxonomy node, name, description, source database,
    // validnr, collection type, source type. The source description, URL, proteome size and
    // taxonomy map are left out, and a null name prints as null.
    StringBuffer orginfo = new StringBuffer();
    orginfo.append(getOrganismID());
    orginfo.append("\t");
    orginfo.append(getTaxonomyNode());
    orginfo.append("\t");
  	orginfo.append(getName());
    orginfo.append("\t");
  	orginfo.append(getDescr());
    orginfo.append("\t");
  	orginfo.append(getSourceDbName());
    orginfo.append("\t");
  	orginfo.append(getValidnr());
    orginfo.append("\t");
  	orginfo.append(getCollectionType());
    orginfo.append("\t");
  	orginfo.append(getSourceType());
  	return orginfo.toString();
  }
}

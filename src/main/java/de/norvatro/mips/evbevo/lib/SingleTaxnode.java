/*
 * Immutable record of one taxonomy node: its id, parent id, name and rank, all set once by the
 * constructor and only read afterwards.
 */
package de.norvatro.mips.evbevo.lib;

import java.io.Serializable;

public class SingleTaxnode implements Serializable
{
  private int node_id;

  // instance data
  private int parent_node;
  
  private String name;

  private String rank;

  // constructor
  public SingleTaxnode(int node_id, int parent_node, String name, String rank) {
    this.node_id = node_id;
    this.parent_node = parent_node;
    this.name=name;
    this.rank=rank;
  }
  
  public int getNodeID() {
  	return node_id;
  }
  
  public int getParentNode() {
  	return parent_node;
  }
  
  public String getName() {
  	return name;
  }

  public String getRank() {
  	return rank;
  }

}

/*
 * Answers taxonomy queries by passing each node id or node set straight to one DbTaxonomyTree
 * obtained when the bean instance is created, returning its result unchanged. The bean adds no
 * caching, conversion or exception handling of its own.
 */
package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.DbTaxonomyTree;

import java.util.Collection;
import java.util.Set;

import javax.ejb.SessionBean;

import org.jdom.Document;

public abstract class TaxonomyBean implements SessionBean {

    /**
     * Construct the bean instance.
     */
    public TaxonomyBean() {
    }
    
    /**
     * Set by a field initializer, so it is in place before the constructor body runs and is never
     * reassigned afterwards.
     */
    private DbTaxonomyTree db_taxonomy = DbTaxonomyTree.getInstance();
    
    public String getRankByNode(int node) {
        return db_taxonomy.getRankByNode(node);
    }
    
    public String getNameByNode(int node) {
        return db_taxonomy.getNameByNode(node);
    }
    
    public int getParentNode(int node) {
        return db_taxonomy.getParentNode(node);
    }
    
    public Collection getChildNodes(int node) {
        return db_taxonomy.getChildNodes(node);
    }
    
    public String getChildNodesString(int node) {
        return db_taxonomy.getChildNodesString(node);
    }
    
    public Collection getAllChildNodes(int node) {
        return db_taxonomy.getAllChildNodes(node);
    }
    
    public String getAllChildNodesString(int node) {
        return db_taxonomy.getAllChildNodesString(node);
    }
    
    public Document getSelectedTaxTree(Set needed_taxnodes) {
        return db_taxonomy.getSelectedTaxTree(needed_taxnodes);
    }
}

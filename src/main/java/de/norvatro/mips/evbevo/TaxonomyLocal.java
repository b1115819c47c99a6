package de.norvatro.mips.evbevo;

import java.util.Collection;
import java.util.Set;

import javax.ejb.EJBLocalObject;

import org.jdom.Document;

/**
 * Local view of the taxonomy bean, used through TaxonomyLocalHome within the same container.
 */
public interface TaxonomyLocal extends EJBLocalObject
{
    public String getRankByNode(int node);

    public String getNameByNode(int node);

    public int getParentNode(int node);

    /**
     * Returns only the direct children; getAllChildNodes covers the whole subtree.
     */
    public Collection getChildNodes(int node);

    public String getChildNodesString(int node);

    public Collection getAllChildNodes(int node);

    public String getAllChildNodesString(int node);

    /**
     * Builds a JDOM document for the taxonomy tree selected by the given set of dotted taxonomy
     * node paths.
     */
    public Document getSelectedTaxTree(Set needed_taxnodes);
}

package de.norvatro.mips.evbevo;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

import javax.ejb.EJBObject;

import org.jdom.Document;

/**
 * Remote interface for Taxonomy.
 */
public interface Taxonomy extends EJBObject {

    /**
     * Get the taxonomic rank of the given taxid
     * @param node taxid
     * @return String
     * @throws RemoteException on error   
     */
    public String getRankByNode(int node) throws RemoteException;
        
    /**
     * Get the taxonomic name of the given taxid
     * @param node taxid
     * @return String
     * @throws RemoteException on remote error  
     */
    public String getNameByNode(int node) throws RemoteException;
    
    /**
     * Get the taxid of the parent node.
     * @param node taxid
     * @throws RemoteException on remote error
     * @return int
     */
    public int getParentNode(int node) throws RemoteException;
    
    /**
     * Get all child nodes of the current taxid
     * @param node taxid
     * @throws RemoteException on remote error
     * @return Collection
     */
    public Collection getChildNodes(int node) throws RemoteException;
    
    /**
     * Get all child nodes of the current taxid
     * @param node taxid
     * @throws RemoteException on remote error
     * @return String
     */
    public String getChildNodesString(int node) throws RemoteException;

    /**
     * Get all child nodes of the current taxid
     * @param node taxid
     * @throws RemoteException on remote error
     * @return Collection
     */
    public Collection getAllChildNodes(int node) throws RemoteException;
    /**
     * Get all child nodes of the current taxid
     * @param node taxid
     * @throws RemoteException on remote error
     * @return String
     */
    public String getAllChildNodesString(int node) throws RemoteException;
    
    /**
     * Get selected parts of the tree
     * @param neededTaxnodes taxids
     * @throws RemoteException on remote error
     * @return Document
     */
    public Document getSelectedTaxTree(Set neededTaxnodes) throws RemoteException;
}

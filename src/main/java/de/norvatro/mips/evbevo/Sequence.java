package de.norvatro.mips.evbevo;

/**
 * Remote interface for Sequence.
 */
public interface Sequence extends javax.ejb.EJBObject {
    
    /**
     * Returns the database ID of the sequence with the given MD5 checksum.
     */
    int getSequenceIDByMD5(String md5)
    throws java.rmi.RemoteException;
    
    /**
     * The CRC64 checksum is passed as a String.
     */
    int getSequenceIDByCRC64(String crc64)
    throws java.rmi.RemoteException;
    
    /**
     * The sequence is cleaned by the bean before the lookup.
     */
    int getSequenceIDBySequence(String sequence)
    throws java.rmi.RemoteException;
    
    String getSequenceData(int seqID)
    throws java.rmi.RemoteException;
}

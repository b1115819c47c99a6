package de.norvatro.mips.evbevo;

/**
 * Local interface for Sequence.
 */
public interface SequenceLocal extends javax.ejb.EJBLocalObject {
    
    /**
     * Returns the database ID of the sequence with the given MD5 checksum.
     */
    int getSequenceIDByMD5(String md5);
    /**
     * Local view of Sequence with the same methods as the remote interface, without
     * RemoteException.
     */
    int getSequenceIDByCRC64(String crc64);
    int getSequenceIDBySequence(String sequence);
    String getSequenceData(int seqID);
}

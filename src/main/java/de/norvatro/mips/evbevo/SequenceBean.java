package de.norvatro.mips.evbevo;

import de.norvatro.mips.evbevo.lib.DbSequence;

/**
 * Bean implementation class for Enterprise Bean: Sequence
 */
public abstract class SequenceBean implements javax.ejb.SessionBean {
    
    // retrieval related attributes
    private DbSequence db_sequence = DbSequence.getInstance();
    
    // accessor methods
    
    /**
     * Returns the database ID of the sequence with the given MD5 checksum.
     */
    public int getSequenceIDByMD5(String md5)
    {
        // Delegates to the shared DbSequence instance held by this bean.
        return db_sequence.getSeqIdByMD5(md5);
    }
    
    public int getSequenceIDByCRC64(String crc64)
    {
        return db_sequence.getSeqIdByCRC64(crc64);
    } // getSequenceIDByCRC64
    
    public int getSequenceIDBySequence(String sequence)
    {
        // Cleaning the input first lets a raw sequence match the stored form.
        return db_sequence.getSeqidBySequence(db_sequence.cleanSequence(sequence));
    }
    
    public String getSequenceData(int seqID)
    {
        return db_sequence.getSeqData(seqID);
    }
}

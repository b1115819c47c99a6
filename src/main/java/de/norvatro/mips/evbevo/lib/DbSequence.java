/*
 * Maps protein sequences to numeric sequence ids through three tables: sequence data by id, and id
 * by MD5 or CRC64 checksum. getSeqidBySequence upper-cases a sequence, hashes it with MD5 and
 * looks up the 32-digit hex digest. It does not strip whitespace or other characters, while
 * cleanSequence reduces FASTA-style input to upper-case letters only.
 */
package de.norvatro.mips.evbevo.lib;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// singleton
public class DbSequence {

  // Logging
  private static final org.jboss.logging.Logger log = org.jboss.logging.Logger.getLogger("EvbevoDbSequence");

  private static String sequencefilename = "sequence.txt";
  private static String sequencebymd5filename = "sequence_by_md5.txt";
  private static String sequencebycrc64filename = "sequence_by_crc64.txt";

  private DbAccess sequence_db = new DbAccess(sequencefilename);
  private DbAccess sequencebymd5_db = new DbAccess(sequencebymd5filename);
  private DbAccess sequencebycrc64_db = new DbAccess(sequencebycrc64filename);


  private static volatile DbSequence ourInstance = null;

  public static DbSequence getInstance() {
    if (ourInstance == null) {
      synchronized(DbSequence.class) {
        if (ourInstance == null) {
          ourInstance = new DbSequence();
        }
      }
    }
    return ourInstance;
  }

  private DbSequence() {
  }

  /**
   * The checksum is lower-cased before lookup, so upper-case hex input still matches; an absent or
   * non-numeric result gives 0.
   */
  public synchronized int getSeqIdByMD5(String md5) {
    String result = sequencebymd5_db.get(md5.toLowerCase());
    try {
      return Integer.parseInt(result);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Same lookup as the MD5 one, keyed by the lower-cased CRC64 checksum; 0 means not found.
   */
  public synchronized int getSeqIdByCRC64(String crc64) {
    String result = sequencebycrc64_db.get(crc64.toLowerCase());
    try {
      return Integer.parseInt(result);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Not synchronized; returns the stored sequence entry as a raw string.
   */
  public String getSeqData(int seqID) {
    return sequence_db.get(String.valueOf(seqID));
  }

  synchronized public int getSeqidBySequence(String sequence) {
    int sequence_id = 0;
    // calculating the MD5 sum of the sequence
    MessageDigest md5 = null;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      log.error("MD5 digest algorithm unavailable.");
    }
    // all upper cased
    md5.update(sequence.toUpperCase().getBytes());
    // Signum 1 reads the digest bytes as a positive number, and toString(16) then gives lower-case
    // hex without a sign.
    BigInteger md5hash = new BigInteger(1,md5.digest());
    String sequence_md5 = md5hash.toString(16);
    // padding leading zeros up to 32 hex digits
    while (sequence_md5.length() < 32) {
      sequence_md5 = "0" + sequence_md5;
    }
    try {
      sequence_id = getSeqIdByMD5(sequence_md5);
    } catch (Exception e) {
      sequence_id = 0;
    }
    return sequence_id;
  }

  // keeps the upper cased letters, skipping FASTA description lines;
  // a new description line discards everything read before it
  public String cleanSequence(String sequence) {
    // For ">x\nac\n>y\ngt" the result is "GT": each '>' clears what was kept, description text up
    // to a line break is skipped, and digits, spaces and symbols never count.
    StringBuffer new_sequence = new StringBuffer(sequence.length());
    char[] sequence_chars = sequence.toCharArray();
    boolean fasta_desc_found = false;
    for (int i = 0; i < sequence_chars.length; i++) {
      char next_char = sequence_chars[i];
      if (next_char == '>') {
        // Clearing on every '>' means that with several FASTA records, only the letters of the
        // last one survive.
        new_sequence.setLength(0);
        fasta_desc_found = true;
      }
      // The '>' itself is not appended, because the flag is already set by then; a '\n' or '\r'
      // ends the description line.
      if (!fasta_desc_found && Character.isLetter(next_char)) {
        new_sequence.append(Character.toUpperCase(next_char));
      } else if (next_char == '\n' || next_char == '\r') {
        fasta_desc_found = false;
      }
    }
    return new_sequence.toString();
  }

}

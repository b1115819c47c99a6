/*
 * Reads fixed-size binary hit records for a sequence from a file whose path is derived from the
 * sequence id, and returns them as nine-int arrays. Every public lookup funnels into
 * getHitsFromFile. It decodes each record with hitbyte2int, filters by organism through DbProtein
 * and by a set of sequence ids, and stops at the first accepted hit below the score limit or once
 * the hit cap is reached. getSubmatrix repeats this for each id in a set, keeping only hits among
 * that set, and hits2string turns one result into a single tab-separated line.
 */
package de.norvatro.mips.evbevo.lib;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jboss.logging.Logger;

/**
 * This class handles acces to hitfiles. 
 *      
 */

public class EvbevoHitfile
{

  /**
   * Bytes per hit record, matching the packed layout decoded by hitbyte2int.
   */
  private static final int HITSIZE = 19;
  private static final Logger log = Logger.getLogger("EvbevoHitfile");
  private static final Config config=new Config("etc/evbevo.xml");

  private DbProtein db_protein;

  /**
   * Root directory for hit files, read from the config when the instance is built.
   */
  private String hitfilespath=config.get_configvalue("hitfiles", "path");

  private NumberFormat seqid_format;

  private static volatile EvbevoHitfile ourInstance = null;

  public static EvbevoHitfile getInstance()
  {
    if (ourInstance == null)
    {
      synchronized (EvbevoHitfile.class)
      {
        if (ourInstance == null)
        {
          ourInstance = new EvbevoHitfile();
        }
      }
    }
    return ourInstance;
  }

  private EvbevoHitfile() {
	db_protein=DbProtein.getInstance();
  	seqid_format = NumberFormat.getInstance();
  	// Ten digits with no grouping, so 42 becomes 0000000042, which the path builder splits into
  	// directories.
  	seqid_format.setMinimumIntegerDigits(10); 
  	seqid_format.setGroupingUsed(false);
  }

  public Collection getHits(int sequence_id, int min_optscore) {
	// Null filters and a cap of 0 mean no organism or sequence filtering and no limit on the
	// count.
	return getHitsFromFile(sequence_id,min_optscore,null,null,0);
  }

  public Collection getHits(int sequence_id, int min_optscore, Set organisms, Set sequences, int max_number_hits) {
	return getHitsFromFile(sequence_id,min_optscore,organisms,sequences,max_number_hits);
  }

  public Collection getHitsByString(int sequence_id, int min_optscore, String organisms, String sequences, int max_number_hits) {
	Set orgs=null;
	Set seqs=null;
	// An empty string leaves the filter null, meaning no filtering; otherwise the tab-separated
	// ids are parsed, and a non-numeric one throws NumberFormatException to the caller.
	if (!organisms.equals("")) {
	    orgs = new HashSet();
		String[]organisms_list=organisms.split("\t");
		for (int i=0;i<organisms_list.length;i++) {
			orgs.add(Integer.valueOf(organisms_list[i]));
		}
	}
	
	if (!sequences.equals("")) {
	    seqs = new HashSet();
		String[]sequences_list=sequences.split("\t");
		for (int i=0;i<sequences_list.length;i++) {
			seqs.add(Integer.valueOf(sequences_list[i]));
		}
	}
	
	return getHitsFromFile(sequence_id,min_optscore,orgs,seqs,max_number_hits);
  }

  public Map getSubmatrix(Set sequences, int min_optscore, int max_number_hits) {
	Hashtable submatrix= new Hashtable();
	Iterator sequences_it=sequences.iterator();
    while (sequences_it.hasNext()) {
		Integer sequence_id = (Integer)sequences_it.next();
		// Each sequence's hits are restricted to the same set, giving the hits among the chosen
		// sequences, keyed by id.
		submatrix.put(sequence_id,getHitsFromFile(sequence_id.intValue(),min_optscore,null,sequences,max_number_hits));
  	}
	return submatrix;
  }

  public Map getSubmatrixBySeqString(String sequences, int min_optscore, int max_number_hits) {
	Set seqs = new HashSet();
	// An empty string splits to one empty token, which Integer.valueOf rejects with
	// NumberFormatException.
	String []sequences_list = sequences.split("\t");
	for (int i=0;i<sequences_list.length;i++) {
		seqs.add(Integer.valueOf(sequences_list[i]));
	}
	return getSubmatrix(seqs,min_optscore,max_number_hits);
  }
  
  /**
   * Builds the id followed by one tab-separated group per hit, with its nine fields joined by
   * spaces, e.g. 42, tab, 7 310 1 80 5 90 1 88 120.
   */
  public String hits2string(int sequence_id, Collection hits){
    StringBuffer hits_as_string = new StringBuffer();
  	hits_as_string.append(sequence_id);
  	Iterator hits_it = hits.iterator();
  	while (hits_it.hasNext()){
  	  int []hitdata = (int[])hits_it.next();
  	  hits_as_string.append("\t");
  	  for (int i=0;i<=8;i++){
  	  	if (i>0){
  	  	  hits_as_string.append(" ");
  	  	}
  	  	hits_as_string.append(hitdata[i]);
  	  }
  	}
  	return hits_as_string.toString();
  }

  private Collection getHitsFromFile(int sequence_id, int min_optscore, Set organisms, Set sequences, int max_number_hits) {
	ArrayList hits=new ArrayList();
	// The capacity covers ten digits plus seven separators; one more separator may be added after
	// the root.
	StringBuffer hitfilepath=new StringBuffer(hitfilespath.length()+17);
  	String sequence_id_string;
  	// NumberFormat is not thread-safe and this instance is shared
  	synchronized (seqid_format) {
  	  sequence_id_string = seqid_format.format(sequence_id);
  	}
  	hitfilepath.append(hitfilespath);
  	if (!hitfilespath.endsWith(File.separator)) 
  		hitfilepath.append(File.separator);
    // The first seven digits become nested directories and the last three the file name: id
    // 1234567 gives root/0/0/0/1/2/3/4/567.
    for(int i=0;i<=6;i++) {
  	  	hitfilepath.append(sequence_id_string.charAt(i)).append(File.separator);
  	}
  	for(int i=7;i<=9;i++) {
  	  	hitfilepath.append(sequence_id_string.charAt(i));
  	}
  	File hitfile = new File(hitfilepath.toString());
  	if (hitfile.exists()) {
	  	try (RandomAccessFile hr = new RandomAccessFile(hitfile, "r")) {
		    boolean end_of_line=false;
		    boolean threshold_found=false;
		    int number_of_hits=0;
		    // Stops at end of file, on the first accepted hit whose score is below min_optscore,
		    // or when the cap is reached; records after that point are not read.
		    while (!end_of_line && !threshold_found){
		      byte []next_hit=new byte[HITSIZE];
		      if (hr.read(next_hit)==-1){
		     		end_of_line=true;
		      } else {
			      int [] hitdata=hitbyte2int(next_hit);
			      int this_seqid=hitdata[0];
			      int this_optscore=hitdata[1];
			      boolean organisms_ok=true;
			      boolean sequences_ok=true;
			      if (organisms!=null) {
			      	organisms_ok=db_protein.containedSequence(this_seqid,organisms);
			      }
			      if (sequences!=null) {
			      	sequences_ok=sequences.contains(Integer.valueOf(this_seqid));
			      }
			      // Filtered-out hits are skipped before the score test, so they never end the
			      // scan, even when their score is low.
			      if (sequences_ok && organisms_ok) {
				      if (this_optscore < min_optscore){
				      	threshold_found=true;
				      } else {
				      	hits.add(hitdata);
				      	number_of_hits++;
				      	// A cap of 0 or below means unlimited.
				      	if (max_number_hits>0){
				      		if (number_of_hits >= max_number_hits){
				      			threshold_found=true;
				      		}
				      	}
				      }
			      }
		      }
		    }
		    // The file is closed also when an exception occurs; the error is logged and the hits
		    // gathered so far are returned.
	  	} catch (Exception e){
	  		log.error(new StringBuffer("Error reading hits for sequence ").append(sequence_id).append(" from hitfile").append(hitfile).append("/n").append(e.getMessage()).toString());
	  	}
	}
	return hits;
  }

  /**
   * The fields are big-endian and bit-packed. The score takes 20 bits, which is bytes 4 and 5 plus
   * the high nibble of byte 6. The ten-bit identity and similarity each share a byte with a
   * neighbouring field.
   */
  private int []hitbyte2int(byte []hitbytes){
  	// Indexes follow the field comments below: 0 seq_id_b, 1 opt_score, 2 and 3 opt_qbegin and
  	// opt_qend, 4 and 5 opt_sbegin and opt_send, 6 and 7 aln_begin and aln_end, 8 s_len. Example:
  	// bytes 4 to 6 holding 0x01, 0x02, 0x3F give a score of 0x01<<12 | 0x02<<4 | 0x3 = 4131, and
  	// the low nibble 0xF of byte 6 becomes the top four bits of opt_qbegin.
  	int []hitdata=new int[9];
  	//uint      seq_id_b      :32;  // bytes 0-3
	hitdata[0]=(byte2unsignedint(hitbytes[0])<<24
  			   |byte2unsignedint(hitbytes[1])<<16
  			   |byte2unsignedint(hitbytes[2])<<8
  			   |byte2unsignedint(hitbytes[3]));
  	//uint      opt_score     :20;  // bytes 4-6 (high nibble)
  	hitdata[1]=(byte2unsignedint(hitbytes[4])<<12
  			   |byte2unsignedint(hitbytes[5])<<4
  			   |(byte2unsignedint((byte)(hitbytes[6]&0xf0))>>4));
  	//uint      opt_qbegin    :10;  // bytes 6 (low nibble)-7 (upper 6 bits)
	hitdata[2]=(byte2unsignedint((byte)(hitbytes[6]&0x0f))<<6
  			   |(byte2unsignedint((byte)(hitbytes[7]&0xfc))>>2));
  	//uint      opt_qend      :10;  // bytes 7 (lower 2 bits)-8
	hitdata[3]=(byte2unsignedint((byte)(hitbytes[7]&0x03))<<8
  			   |byte2unsignedint(hitbytes[8]));
  	//uint      opt_sbegin    :16;  // bytes 9-10
	hitdata[4]=(byte2unsignedint(hitbytes[9])<<8
  			   |byte2unsignedint(hitbytes[10]));
  	//uint      opt_send      :16;  // bytes 11-12
	hitdata[5]=(byte2unsignedint(hitbytes[11])<<8
  			   |byte2unsignedint(hitbytes[12]));
  	//uint      aln_begin     :16;  // bytes 13-14
	hitdata[6]=(byte2unsignedint(hitbytes[13])<<8
  			   |byte2unsignedint(hitbytes[14]));
  	//uint      aln_end       :16;  // bytes 15-16
	hitdata[7]=(byte2unsignedint(hitbytes[15])<<8
  			   |byte2unsignedint(hitbytes[16]));
  	//uint      s_len         :16;  // bytes 17-18
	hitdata[8]=(byte2unsignedint(hitbytes[17])<<8
  			   |byte2unsignedint(hitbytes[18]));
  	return hitdata;
  }

  private int byte2unsignedint(byte value){
  	// Java bytes are signed, so negative values are shifted back into 0 to 255: -3 becomes 253.
  	// This also undoes the sign of masked values such as 0xf0 cast to byte.
  	if (value<0){
	  	return (256+value);
	}
	return (value);
  }

}

/*
 * Slides a window along the sequence, growing it on the right and shrinking it from the left
 * whenever its summed score exceeds the threshold. The windows found this way are collected as
 * words.
 */
package org.evbevo.lib.seqfinder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Splits the sequence into subsequences that can be used as words in the vector-space. 
 */
public class SeqSplitter {	
	private Map matrix;
	private String sequence;	
	private Set alphabet;
	
	public SeqSplitter(Map matrix, Set alphabet, String sequence){
		this.matrix=matrix;
		this.sequence=sequence.toUpperCase();
		this.alphabet=alphabet;
	}	

	public Set splitSequence(int minscore) {
	
		Set seqwords = new HashSet();
		
		String seqpart="";
		int recentscore=0;
		for(int i=0;i<sequence.length();i++){
			char next_char = sequence.charAt(i);
			if (!alphabet.contains(new Character(next_char))) { // replace non-standard characters by 'X'
				next_char='X';
			}
			seqpart=seqpart+next_char;
			
			// A letter missing from the matrix makes the lookup fail, and the score of 'X' is used
			// instead.
			try { recentscore+= ((Integer)matrix.get(new Character(sequence.charAt(i)))).intValue(); }
			catch (Exception e) { recentscore+= ((Integer)matrix.get(new Character('X'))).intValue(); }
					
			// A window is kept when dropping its first letter brings the score down to minscore or
			// below: with A=4, C=9 and minscore 10, the sequence "ACA" yields "AC" and "CA".
			while (recentscore>minscore){
				try { recentscore-= ((Integer)matrix.get(new Character(seqpart.charAt(0)))).intValue(); }
				catch (Exception e) { recentscore-= ((Integer)matrix.get(new Character('X'))).intValue(); }
								
				String seqpart_shortened=seqpart.substring(1);
				if (recentscore<=minscore){
					seqwords.add(seqpart);
				}
				seqpart=seqpart_shortened;
			}
		}
		return seqwords;
	}
}

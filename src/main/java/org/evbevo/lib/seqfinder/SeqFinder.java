/*
 * Loads a scoring matrix and its optional character mapping by the same name. It translates an
 * input sequence through the mapping when one was read, then hands the sequence to SeqSplitter
 * together with the matrix's diagonal scores and alphabet.
 */
package org.evbevo.lib.seqfinder;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Public API for the Splitting of sequences into words. 
 *
 */
public class SeqFinder {
	private Matrix matrixObj; 
	private Map matrix;
	private Map translator;
	private Set alphabet;
	
	public SeqFinder(String matrixname){
		matrixObj = new Matrix(matrixname);
		matrix=matrixObj.getMatrix();
		alphabet=matrixObj.getAlphabet();
		translator=null; 
		try {
			translator = new Translator(matrixname).getTranslationMap();
		}
		catch(Exception e) { 
			System.err.print("Could not initialize translator."+ e.getMessage());
		}
	}
	
	public Set splitSequence(String sequence, int minscore){	
		// An empty mapping means no translation, so the sequence goes to the splitter unchanged.
		if(!translator.isEmpty()){			
			sequence=translate(sequence);
		}
		SeqSplitter splitter = new SeqSplitter(matrix, alphabet, sequence);
		return splitter.splitSequence(minscore);
	}
	
	public Collection getAlphabet(){
		return alphabet;
	}	
	
	private String translate(String sequence){		
		char[] seqarray_ori = sequence.toCharArray();
		StringBuffer sequence_new = new StringBuffer();
		Character new_char=null; 
		for(int i=0; i<seqarray_ori.length; i++){
			Character old_char = new Character(seqarray_ori[i]);
			try {
				new_char =(Character)translator.get(old_char);
			}
			catch(Exception e){
				new_char =(Character)translator.get(new Character('X'));
			}
			// Characters absent from the mapping become 'X', which the splitter scores with the
			// matrix entry for 'X'.
			if (new_char==null) new_char = new Character('X');
			sequence_new.append(new_char);
		}
		return sequence_new.toString();
	}
}

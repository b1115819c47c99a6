/*
 * Reads the tab-separated mapping resource for a matrix into a map from each line's first letter
 * to a replacement letter, which SeqFinder uses to rewrite sequences before splitting.
 */
package org.evbevo.lib.seqfinder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the character translation mapping ("<matrixname>.mapping") that belongs to a scoring matrix.
 *
 */
public class Translator {
	
	private static final String MATRICES_HOME = "org/evbevo/lib/seqfinder/";	
	private Map translator = new HashMap();
	
	/**
	 * Any failure while reading, including a missing resource, is swallowed, leaving the map empty
	 * or partly filled.
	 */
	public Translator(String matrixname){
		try {
			initTranslator(matrixname);
		} catch (Exception e) {}
	}
	
	private void initTranslator(String matrixname) throws Exception{
	
		InputStream is = Translator.class.getClassLoader().getResourceAsStream(MATRICES_HOME + matrixname+".mapping");
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		//skip header
		String line;
		boolean start = false;
		Character aa=null;
		while ((line=in.readLine())!=null){
			start=line.matches("\\w.+");
			if (start){
				StringTokenizer tokens = new StringTokenizer(line.trim(), "\t");
				int index=0;
				while (tokens.hasMoreTokens()){
					String tok = tokens.nextToken();
					if (index==0) aa=new Character(tok.charAt(0));
					else translator.put(aa, new Character(tok.charAt(0)));
					index++;
				}
			}
		}
		in.close();
	}
		
	public Map getTranslationMap(){
		return translator;	
	} 
}

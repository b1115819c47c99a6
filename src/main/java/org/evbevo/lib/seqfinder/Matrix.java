/*
 * Loads a scoring matrix from a classpath resource and keeps, for each residue letter, only the
 * score on the matrix diagonal, together with the set of letters seen. SeqFinder reads both maps
 * through the getters, and SeqSplitter sums these per-letter scores.
 */
package org.evbevo.lib.seqfinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class parses a scoring matrix file and implements a map as scoring matrix. 
 *
 */
public class Matrix {

	private static final String MATRICES_HOME = "org/evbevo/lib/seqfinder/";

	private Map matrix = new HashMap();
	private Set alphabet = new HashSet();
	
	public Matrix(String matrixname){
		try {
			// An I/O failure is only printed, leaving the map and alphabet with whatever rows were
			// read.
			init(matrixname);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	
	public Map getMatrix(){
		return matrix;
	}
	
	public Set getAlphabet(){
		return alphabet;
	}
	
	private void init(String matrixname) throws IOException {
		InputStream is = Matrix.class.getClassLoader().getResourceAsStream(MATRICES_HOME + matrixname);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		
		//skip header
		String line;
		boolean start = false;
		Character aa=null;
		// Data rows are counted from 1, so the k-th row contributes its k-th number: a first row
		// "A 4 -1" gives A the score 4, and a second row "R -1 5" gives R the score 5.
		int diagonalIndex=1;
		while ((line=in.readLine())!=null){
			// Only lines that begin with a word character and have at least two characters count
			// as data rows; other lines are skipped without advancing the diagonal.
			start=line.matches("\\w.+");
			if (start){
				StringTokenizer tokens = new StringTokenizer(line.trim(), " ");
				int index=0;
				while (tokens.hasMoreTokens()){
					String tok = tokens.nextToken();
					if (index==0) aa=new Character(tok.charAt(0));
					else if (index == diagonalIndex) {
						matrix.put(aa, Integer.valueOf(tok));
						alphabet.add(aa);
					}
					index++;
				}
				diagonalIndex++;
			}
		}
		in.close();
	}
	
}

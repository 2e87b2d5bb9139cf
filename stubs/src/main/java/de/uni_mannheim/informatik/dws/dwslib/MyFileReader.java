/*
 * Stand-in for MyFileReader of the dwslib library, which no registry serves.
 * Holds only the member that EntityRankingEval calls.
 */
package de.uni_mannheim.informatik.dws.dwslib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class MyFileReader {

	/**
	 * Reads a separated-values stream as UTF-8 lines.
	 * @param in the stream to read; the caller closes it
	 * @param separator the field separator, taken literally
	 * @param hasHeader if true, the first line is skipped
	 * @return one list of fields per line; empty fields are kept
	 */
	public static ArrayList<ArrayList<String>> readXSVFile(InputStream in, String separator, boolean hasHeader) {
		ArrayList<ArrayList<String>> lines = new ArrayList<ArrayList<String>>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		reader.lines().skip(hasHeader ? 1 : 0).forEach(line ->
				lines.add(new ArrayList<String>(Arrays.asList(line.split(Pattern.quote(separator), -1)))));
		return lines;
	}
}

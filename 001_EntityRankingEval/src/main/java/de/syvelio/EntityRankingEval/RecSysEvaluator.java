/*
 * Command-line entry point that scores a results file against a gold standard file, both tab
 * separated as UserId, BookId, Relevance. It checks the argument count and whether both files are
 * readable, then loads both streams into an IREvaluator of WikiEntity. It computes precision,
 * recall and F1 at a fixed top-k and threshold and writes them to a file named after the results
 * file with the suffix .eval. An optional third argument SUMMARY keeps only the averaged rows.
 */
package de.syvelio.EntityRankingEval;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecSysEvaluator {

	final static Logger log = LoggerFactory.getLogger(RecSysEvaluator.class);

	public final static int TOP_K = 5;
	/**
	 * Gold standard values equal to or above this count as relevant, since the evaluator compares
	 * with >=.
	 */
	public final static double RELEVANCE_THRESHOLD_GS = 1.0;

	public static void main(String[] args) throws InstantiationException, IllegalAccessException {
		if (args.length != 3 && args.length != 2) {
			System.out.println("Invalid number of arguments (" + args.length + ") expected 2 or 3");
			System.out.println("How to call this method: RecSysEvaluator <PathToGSFile> <PathToResultsFile> [SUMMARY]");
			System.out.println("If SUMMARY, only summary results will be printed, if FULL all.");
			System.out.println("Data format for results and GS files: UserId \\t BookId \\t Relevance \\n" );
			System.out.println("Files do not have to be in any specific order." );
			System.exit(0);	
		}

		String goldstandardFile  = args[0].trim();
		String resultsFile  = args[1];
		boolean summary = false;
		// Any third argument other than SUMMARY, with case ignored, such as FULL, keeps the full
		// per-query output.
		if (args.length == 3) summary = args[2].trim().equalsIgnoreCase("SUMMARY");

		
		File rF = new File(resultsFile);
		File gsF = new File(goldstandardFile);
		if (rF.canRead() && gsF.canRead()) {
			log.info("Reading results input file {}", rF.getAbsolutePath());
			log.info("Reading goldstandard input file {}", gsF.getAbsolutePath());
		} else {
			log.error("Input files not readable. Terminating");
			System.exit(0);
		}

		// getName drops the directory, so a results path like /data/r.txt gives r.txt.eval in the
		// working directory.
		String outputFile = rF.getName() + ".eval";

		
		log.info("Start evaluation.");
		log.info("Logs will be written to file under /logs");
		log.info("Find results in file {} ", outputFile);
		
		IREvaluator<WikiEntity> eval = new IREvaluator<WikiEntity>(WikiEntity.class);
		
		try {
			FileInputStream gsStream = new FileInputStream(gsF);
			FileInputStream rStream = new FileInputStream(rF);
			eval.loadDataRecSys(gsStream, rStream);

			Map<String, Double> precision = eval.computePrecision(TOP_K, RELEVANCE_THRESHOLD_GS);
			Map<String, Double> recall = eval.computeRecall(TOP_K, RELEVANCE_THRESHOLD_GS);
			// computeF1Meausre calls computeRecall and computePrecision again internally, so both
			// are computed twice per run.
			Map<String, Double> fMeasure = eval.computeF1Meausre(TOP_K, RELEVANCE_THRESHOLD_GS);

			Map<String, Double> map = null;
			try (FileWriterWithEncoding out = new FileWriterWithEncoding(outputFile, "UTF-8", false)) {
				map = precision;
				for (String key : Utils.keysSorted(map)) {
					// contains rather than equals, so the F1 rows AVG_Micro and AVG_Macro also
					// stay in summary mode.
					if (summary && !key.contains(IREvaluator.AVG)) continue;
					out.write("Precision@" + TOP_K + "\t" + key + "\t" + map.get(key) +"\n");
				}

				map = recall;
				for (String key : Utils.keysSorted(map)) {
					if (summary && !key.contains(IREvaluator.AVG)) continue;
					out.write("Recall@" + TOP_K + "\t" + key + "\t" + map.get(key) +"\n");
				}

				map = fMeasure;
				for (String key : Utils.keysSorted(map)) {
					if (summary && !key.contains(IREvaluator.AVG)) continue;
					out.write("F1@" + TOP_K + "\t" + key + "\t" + map.get(key) +"\n");
				}

			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} 
			log.info("Evaluation output written to {}", outputFile);

		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		log.info("Done.");

	}

}

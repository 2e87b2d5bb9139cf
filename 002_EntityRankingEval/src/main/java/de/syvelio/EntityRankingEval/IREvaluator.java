/*
 * Loads a goldstandard and a results file into per-query maps from entity to score, then scores
 * each query's result ranking against the gold relevances. A load method must run first, because
 * every compute method starts with checkDataIntegrity and throws while either map is null. Each
 * compute method walks the result queries and uses alignGsToResultsRanking to get two parallel
 * arrays ordered by descending result score. It stores one score per usable query and then a mean
 * under the AVG key. writeAllEvalMetrics runs all four metrics with fixed parameters and writes
 * them as tab-separated lines, and main wires two classpath resources through the RecSys loader.
 */
package de.syvelio.EntityRankingEval;

import de.uni_mannheim.informatik.dws.dwslib.MyFileReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates entity rankings against a goldstandard (Spearman, Precision, Recall, F1).
 *
 * @param <D>
 *            entity type
 */
public class IREvaluator<D> {

	final static Logger log = LoggerFactory.getLogger(IREvaluator.class);
	final static Configuration conf = ConfFactory.getConf();

	/**
	 * Key under which each compute method stores the mean of its per-query scores; it shares the
	 * map with the query ids.
	 */
	public final static String AVG = "AVG";
	// query id -> (entity -> relevance)
	private Map<String, Map<D, Double>> results = null;

	// same layout as results
	private Map<String, Map<D, Double>> gs = null;

	/**
	 * The loaders call newInstance on this class only so that the instance's runtime type can pick
	 * how an entity is built from a file column, so it needs an accessible no-arg constructor.
	 */
	private Class<D> clsD;

	public IREvaluator(Class<D> clsD) {
		this.clsD = clsD;
	}

	/**
	 * @param k
	 * @param relevanceThreshold
	 *            value greater equals are relevant, otherweise irrelevant
	 * @return
	 */
	public Map<String, Double> computePrecision(int k, double relevanceThreshold) {
		// Throws unless loadDataEQFE or loadDataRecSys has filled both maps.
		checkDataIntegrity();

		LinkedHashMap<String, Double> precision = new LinkedHashMap<String, Double>();

		for (String key : results.keySet()) {

			log.trace("Res\t{}", results.get(key));
			log.trace("GS\t{}", gs.get(key));

			// Null when the query has no goldstandard, the sizes differ, or a ranked entity is
			// missing from the goldstandard; such a query gets no entry and does not count towards
			// AVG.
			ImmutablePair<double[], double[]> resultsAndGS = alignGsToResultsRanking(key);
			if (resultsAndGS == null)
				continue; // no matching entries in gs

			double[] resultValues = resultsAndGS.left;
			double[] gsValues = resultsAndGS.right;

			log.trace("Res\t{}", Arrays.toString(resultValues));
			log.trace("GS\t{}", Arrays.toString(gsValues));

			// A k larger than the list uses the whole list as denominator, e.g. 3 entities with
			// k=5 gives len 3. With k=0 or an empty list, len is 0 and the division yields NaN.
			int len = Math.min(resultValues.length, k);

			// compute
			int relCnt = 0;
			for (int i = 0; i < len; i++) {
				// gsValues follows the result ranking, so index i holds the gold relevance of the
				// i-th ranked result; e.g. gs [2,0,1], threshold 1, k=2 gives relCnt 1 and
				// precision 0.5.
				if (gsValues[i] >= relevanceThreshold) {
					relCnt++;
				}
			}

			double scr = 1.0 * relCnt / len;
			
			precision.put(key, scr);
		}

		// compute mean precision
		double sum = 0;
		for (double value : precision.values()) {
			sum += value;
		}
		// AVG is inserted after summing, so only per-query scores are averaged; with no scored
		// query this is 0/0, which is NaN.
		precision.put(AVG, sum / precision.size());

		return precision;
	}

	
	/**
	 * @param k
	 * @param relevanceThreshold
	 *            value greater equals are relevant, otherwise irrelevant
	 * @return
	 */
	public Map<String, Double> computeRecall(int k, double relevanceThreshold) {
		checkDataIntegrity();

		LinkedHashMap<String, Double> recall = new LinkedHashMap<String, Double>();

		for (String key : results.keySet()) {

			log.trace("Res\t{}", results.get(key));
			log.trace("GS\t{}", gs.get(key));

			ImmutablePair<double[], double[]> resultsAndGS = alignGsToResultsRanking(key);

			if (resultsAndGS == null)
				continue; // no matching entries in gs

			double[] resultValues = resultsAndGS.left;
			double[] gsValues = resultsAndGS.right;

			log.trace("Res\t{}", Arrays.toString(resultValues));
			log.trace("GS\t{}", Arrays.toString(gsValues));

			int len = Math.min(resultValues.length, k);

			// compute
			int relCnt = 0;
			for (int i = 0; i < len; i++) {
				if (gsValues[i] >= relevanceThreshold) {
					relCnt++;
				}
			}

			// Counts relevant entries over the whole aligned goldstandard, not just the top k;
			// alignment requires equal sizes, so this is every gold entry of the query.
			int gsRelCnt = 0;
			for (int j = 0; j < gsValues.length; j++) {
				if (gsValues[j] >= relevanceThreshold) {
					gsRelCnt++;
				}
			}
			
			// relCnt cannot exceed gsRelCnt, so the guard also covers gsRelCnt 0. Example: gs
			// [2,0,1,1], threshold 1, k=2 gives 1 of 3, so recall 0.333.
			double scr = relCnt == 0 ? 0 :  1.0 * relCnt / gsRelCnt;
			
			recall.put(key, scr);
		}

		// compute mean recall
		double sum = 0;
		for (double value : recall.values()) {
			sum += value;
		}
		recall.put(AVG, sum / recall.size());

		return recall;
	}
	
	
	public Map<String, Double> computeF1Meausre(int k, double relevanceThreshold) {
		checkDataIntegrity();
		
		LinkedHashMap<String, Double> fMeasure = new LinkedHashMap<String, Double>();
		
		// Both calls align the same way and skip the same queries, so every non-AVG recall key
		// also has a precision value.
		Map<String, Double> recall = computeRecall(k, relevanceThreshold);
		Map<String, Double> precision = computePrecision(k, relevanceThreshold);
		
		
		for (String key : recall.keySet()) {
			// Only per-query values enter the loop, and the averages are combined separately
			// below.
			if (key.equals(AVG))
				continue;
			
			Double r = recall.get(key);
			Double p = precision.get(key);
			
			// Harmonic mean, with zero when either factor is zero; e.g. r=0.5, p=1 gives 1.0/1.5,
			// about 0.667.
			Double f1 = r * p == 0 ? 0 : (2*r*p) / (p + r);
			fMeasure.put(key, f1);
		}
		

		// compute mean f-measure
		double sum = 0;
		for (double value : fMeasure.values()) {
			sum += value;
		}
		// Plain mean of the per-query F1 values, taken before any AVG key is added.
		fMeasure.put(AVG + "_Micro", sum / fMeasure.size());
		
		
		// compute f-measure of the mean avg. prec. and avg. recall
		Double r = recall.get(AVG);
		Double p = precision.get(AVG);
		// F1 of the averaged recall and precision; if either mean is NaN, r*p is NaN, the
		// comparison with 0 fails, and the result is NaN.
		Double f1 = r * p == 0 ? 0 : (2*r*p) / (p + r);
		
		fMeasure.put(AVG + "_Macro", f1);
		
		return fMeasure;
	}

	/**
	 * @return
	 */
	public Map<String, Double> computeSpearmanRankCorrelation() {
		checkDataIntegrity();

		// Apache Commons Math ranks both arrays, giving ties averaged ranks by default, and
		// computes Pearson correlation on those ranks.
		SpearmansCorrelation evaluator = new SpearmansCorrelation();

		LinkedHashMap<String, Double> correlation = new LinkedHashMap<String, Double>();

		for (String key : results.keySet()) {
			ImmutablePair<double[], double[]> resultsAndGS = alignGsToResultsRanking(key);

			if (resultsAndGS == null)
				continue;

			double[] resultValues = resultsAndGS.left;
			double[] gsValues = resultsAndGS.right;

			// compute correlation; fewer than two values or constant values give none, so the query
			// is left out, AVG included
			if (resultValues.length < 2)
				continue;
			double scr = evaluator.correlation(resultValues, gsValues);
			if (Double.isNaN(scr))
				continue;
			

			correlation.put(key, scr);
		}

		// compute mean correlation
		double sum = 0;
		for (double value : correlation.values()) {
			sum += value;
		}
		correlation.put(AVG, sum / correlation.size());

		return correlation;
	}

	/**
	 * @param queryIdKey
	 *            query
	 * @return The resultValues and gsValues will be in the same order such that the indices match to each other. The
	 *         order is given by the ranking of the results.
	 */
	private ImmutablePair<double[], double[]> alignGsToResultsRanking(String queryIdKey) {
		Map<D, Double> r = results.get(queryIdKey);
		// The local gs hides the field, so the field is reached through this.gs.
		Map<D, Double> gs = this.gs.get(queryIdKey);

		if (gs == null) {
			log.info("Skipping query {} as no goldstandard was found", queryIdKey);
			return null;
		} else if (r.size() != gs.size()) {
			log.warn("Skipping query {} as results file has {} entries, but goldstandard has {}", queryIdKey, r.size(),
					gs.size());
			return null;
		}

		double[] resultValues = new double[r.size()];
		double[] gsValues = new double[r.size()];

		int i = 0;
		// Descending by result score, so index 0 of both arrays is the top-ranked entity.
		List<D> resultsOrderedByRanking = getRankedEntites(r);
		for (D e : resultsOrderedByRanking) {
			// Key checks whether all the results appear in the gs. Is an implicit consitency check as r and gs belong
			// on the same key (id of query); a query that fails it is skipped
			if (gs.get(e) == null) {
				log.warn("Skipping query {} as key {} is missing in goldstandard", queryIdKey, e);
				return null;
			}

			resultValues[i] = r.get(e);
			gsValues[i] = gs.get(e);
			i++;
		} // for entities

		return new ImmutablePair<double[], double[]>(resultValues, gsValues);
	}

	private List<D> getRankedEntites(Map<D, Double> map) {
		return getRankedEntites(map, Integer.MAX_VALUE);
	}

	// entities sorted by descending value, at most topK
	private List<D> getRankedEntites(Map<D, Double> map, int topK) {
		ArrayList<D> topKList = new ArrayList<D>();
		// Raw types; the comparator compares o2 with o1 to sort in descending order. The sort is
		// stable, so tied entities keep the HashMap iteration order, which is unspecified.
		List list = new LinkedList(map.entrySet());
		// Defined Custom Comparator here
		Comparator comp = new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
			}
		};
		Collections.sort(list, comp);

		Iterator it = list.iterator();
		// Stops after topK entries or at the end of the list, whichever comes first.
		for (int i = 0; it.hasNext() & i < topK; i++) {
			Map.Entry entry = (Map.Entry) it.next();
			topKList.add((D) entry.getKey());
		}

		return topKList;
	}

	private void checkDataIntegrity() {
		if (results == null || gs == null) {
			throw new RuntimeException(
					"Faild to load data. Run loadData(InputStream goldstandardData, InputStream resultsData)");
		}
	}

	/**
	 * EQFE goldstandard rows need five tab-separated columns, with query id in column 0, entity in
	 * column 2 and relevance in column 3; rows whose relevance is "#NV" are skipped. Result rows
	 * have three columns: query, entity and score.
	 */
	public void loadDataEQFE(InputStream goldstandardData, InputStream resultsData)
			throws InstantiationException, IllegalAccessException {
		/**** GS *****/
		// Load goldstandard (same as results)
		gs = new HashMap<String, Map<D, Double>>();

		int cnt = 0;
		Map<D, Double> list = null;
		for (ArrayList<String> line : MyFileReader.readXSVFile(goldstandardData, "\t", true)) {

			if (line.size() != 5 || line.get(3).equals("#NV")) {
				continue;
			}

			cnt++;

			try {
				String queryId = line.get(0);
				// The fresh instance is thrown away and replaced for WikiEntity or String; any
				// other type keeps the no-arg instance as the entity.
				D entity = clsD.newInstance();
				if (entity instanceof WikiEntity)
					entity = (D) new WikiEntity(line.get(2));
				else if (entity instanceof String)
					entity = (D) line.get(2);

				Double rel = Double.parseDouble(line.get(3));

				list = null;

				if (gs.containsKey(queryId)) {
					list = gs.get(queryId);
				} else {
					list = new HashMap<D, Double>();
					gs.put(queryId, list);
				}
				// A later line with the same query and entity overwrites the earlier relevance.
				list.put(entity, rel);

			} catch (NumberFormatException e) {
				// Only this line is dropped; cnt has already counted it, so the logged total
				// includes lines that failed to parse.
				log.warn("{} in line {} : {}", e.getMessage(), cnt, line);
			}
		}
		log.info("Goldstandard file with {} lines loaded.", cnt);

		/**** RESULTS *****/
		results = new HashMap<String, Map<D, Double>>();

		cnt = 0;
		for (ArrayList<String> line : MyFileReader.readXSVFile(resultsData, "\t", true)) {

			// Unlike the goldstandard count, this counts every line read, malformed ones included.
			cnt++;

			if (line.size() != 3) {
				log.warn("Skipping mailformed line {} in results file: {}", cnt, line);
				continue;
			}

			String queryId = line.get(0);
			D entity = clsD.newInstance();
			if (entity instanceof WikiEntity)
				entity = (D) new WikiEntity(line.get(1));
			else if (entity instanceof String)
				entity = (D) line.get(1);

			// There is no catch here, so a non-numeric score propagates out of the loader with gs
			// filled and results only partly filled.
			Double rel = Double.parseDouble(line.get(2));

			list = null;

			if (results.containsKey(queryId)) {
				list = results.get(queryId);
			} else {
				list = new HashMap<D, Double>();
				results.put(queryId, list);
			}
			list.put(entity, rel);
		}
		log.info("Results file with {} lines loaded.", cnt);

		try {
			// The loader closes both streams itself. An IOException from the first close skips the
			// second, and the exception is only printed.
			goldstandardData.close();
			resultsData.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * RecSys goldstandard rows have the same three columns as results (query, entity, relevance);
	 * rows of any other width are skipped without a log entry.
	 */
	public void loadDataRecSys(InputStream goldstandardData, InputStream resultsData)
			throws InstantiationException, IllegalAccessException {
		/**** GS *****/
		// Load goldstandard (same as results)
		gs = new HashMap<String, Map<D, Double>>();

		int cnt = 0;
		Map<D, Double> list = null;
		for (ArrayList<String> line : MyFileReader.readXSVFile(goldstandardData, "\t", true)) {

			if (line.size() != 3) {
				continue;
			}

			cnt++;

			try {
				String queryId = line.get(0);
				D entity = clsD.newInstance();
				if (entity instanceof WikiEntity)
					entity = (D) new WikiEntity(line.get(1));
				else if (entity instanceof String)
					entity = (D) line.get(1);

				Double rel = Double.parseDouble(line.get(2));

				list = null;

				if (gs.containsKey(queryId)) {
					list = gs.get(queryId);
				} else {
					list = new HashMap<D, Double>();
					gs.put(queryId, list);
				}
				list.put(entity, rel);

			} catch (NumberFormatException e) {
				log.warn("{} in line {} : {}", e.getMessage(), cnt, line);
			}
		}
		log.info("Goldstandard file with {} lines loaded.", cnt);

		/**** RESULTS *****/
		results = new HashMap<String, Map<D, Double>>();

		cnt = 0;
		for (ArrayList<String> line : MyFileReader.readXSVFile(resultsData, "\t", true)) {

			cnt++;

			if (line.size() != 3) {
				log.warn("Skipping mailformed line {} in results file: {}", cnt, line);
				continue;
			}

			String queryId = line.get(0);
			D entity = clsD.newInstance();
			if (entity instanceof WikiEntity)
				entity = (D) new WikiEntity(line.get(1));
			else if (entity instanceof String)
				entity = (D) line.get(1);

			Double rel = Double.parseDouble(line.get(2));

			list = null;

			if (results.containsKey(queryId)) {
				list = results.get(queryId);
			} else {
				list = new HashMap<D, Double>();
				results.put(queryId, list);
			}
			list.put(entity, rel);
		}
		log.info("Results file with {} lines loaded.", cnt);

		try {
			goldstandardData.close();
			resultsData.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void writeAllEvalMetrics(String outputFile) {
		// Fixed cutoff of 5 and threshold of 1: a gold relevance of 1 or more counts as relevant.
		int k = 5;
		double relevanceThreshold = 1;

		// Each metric realigns the data, and computeF1Meausre also recomputes precision and recall
		// internally.
		Map<String, Double> spearman = computeSpearmanRankCorrelation();
		Map<String, Double> precision = computePrecision(k, relevanceThreshold);
		Map<String, Double> recall = computeRecall(k, relevanceThreshold);
		Map<String, Double> fMeasure = computeF1Meausre(k, relevanceThreshold);
		
		try (FileWriterWithEncoding out = new FileWriterWithEncoding(outputFile, "UTF-8", false)) {

			Map<String, Double> metrics;
			
			metrics = spearman;
			for (String queryId : Utils.keysSorted(metrics)) {
				// Each output line holds the metric name, the key (a query id or an AVG variant)
				// and the value, separated by tabs.
				out.write("Spearman\t" + queryId + "\t" + metrics.get(queryId) + "\n");
			}
			
			metrics = precision;
			for (String queryId : Utils.keysSorted(metrics)) {
				out.write("Precision@" + k + "\t" + queryId + "\t" + metrics.get(queryId) + "\n");
			}
			
			metrics = recall;
			for (String queryId : Utils.keysSorted(metrics)) {
				out.write("Recall@" + k + "\t" + queryId + "\t" + metrics.get(queryId) + "\n");
			}
			
			metrics = fMeasure;
			for (String queryId : Utils.keysSorted(metrics)) {
				out.write("F1@" + k + "\t" + queryId + "\t" + metrics.get(queryId) + "\n");
			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public static void main(String[] args) throws InstantiationException, IllegalAccessException {
		log.info("Loading goldstandard and result files from config file {}", ConfFactory.getConfigFileName());
		
		String goldstandardFile = "/recsys/gs-full-treclike.txt";
		String resultsFile = "/recsys/gs-full-submission-fake.txt";
		
		// getResourceAsStream looks the paths up on the classpath and returns null when a resource
		// is not found.
		InputStream gs = IREvaluator.class.getResourceAsStream(goldstandardFile);
		InputStream res = IREvaluator.class.getResourceAsStream(resultsFile);
		
		String outputFile = "eval_output_recsys_ideal";
		
		// WikiEntity.class makes the loader build a WikiEntity from each entity column.
		IREvaluator<WikiEntity> eval = new IREvaluator<WikiEntity>(WikiEntity.class);
		eval.loadDataRecSys(gs, res);
		eval.writeAllEvalMetrics(outputFile);
		

		log.info("Evaluation output written to {}", outputFile);
	}

}

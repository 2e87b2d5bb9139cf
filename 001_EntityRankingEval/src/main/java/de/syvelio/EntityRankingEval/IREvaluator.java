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
 * Implements evaluation metrics commonly used in information retrieval (IR).
 * The corresponding GoldStandard records are read first in the order
 * of the current ranking -- that is, they are ordered by decreasing relevance value.
 * Afterwards, the accordingly generated list of Gold Standard relevance values
 * can be compared to a "fixed ranking" of relevance values. 
 * Each query is aligned by itself. Queries without a usable gold standard are skipped and
 * never enter any per-query value or the AVG.
 *	 
 * @param <D> Identifier type e.g. WikiEntity or String 
 */
public class IREvaluator<D> {

	final static Logger log = LoggerFactory.getLogger(IREvaluator.class);
	
	final static Configuration conf = ConfFactory.getConf();
	public final static String AVG = "AVG";
	
    /**
     * Maps queries to their query results.
     * Each query itself maps result entities to their relevance values.
     */
    private Map<String, Map<D,Double>> results = null;
    
	/**
     * Maps queries to their Gold Standard results.
     * Each query itself maps result entities to their relevance values.
     */
	private Map<String, Map<D,Double>> gs = null;
	
	private Class<D> clsD;
	
	public IREvaluator(Class<D> clsD) {
		this.clsD = clsD;
	}

	/**
	 * Computes for each query the precision at rank n and return the mean
	 * @param k the top-k values to be considered in the result
	 * @param relevanceThreshold documents above this relevance value are considered to be relevant
	 * @return precision per query and the mean under AVG
	 */
	public Map<String, Double> computePrecision(int k, double relevanceThreshold) {
		// Throws unless both gs and results have been loaded by one of the load methods.
		checkDataIntegrity();
		LinkedHashMap<String, Double> precision = new LinkedHashMap<String, Double>();
		for (String key : results.keySet()) {

			log.trace("Res\t{}", results.get(key));
			log.trace("GS\t{}", gs.get(key));
			ImmutablePair<double[], double[]> resultsAndGS = alignGsToResultsRanking(key);
			if (resultsAndGS == null) continue;
			double[] rD = resultsAndGS.getLeft();
			double[] gsD = resultsAndGS.getRight();
			log.trace("Res\t{}", Arrays.toString(rD));
			log.trace("GS\t{}", Arrays.toString(gsD));

			// if number of results smaller than k take min
			int len = Math.min(rD.length, k);
			int relCnt = 0;
			for (int i = 0; i < len; i++) {
				if (gsD[i] >= relevanceThreshold) {
					relCnt++;
				}
			}
			// The divisor is the number of ranks actually looked at, not k. For example, k=5 with
			// only 3 results, 2 of them relevant, gives 2/3. An empty query gives 0/0, which is
			// NaN.
			double scr = 1.0 * relCnt / len;
			precision.put(key, scr);
		
		}
		
		//calculate AVG
		double sum = 0.0;
		for (Double d : precision.values()) sum += d;
		// AVG is added after the loop, so it is the plain mean over the scored queries only. With
		// no scored queries it is 0/0, which is NaN.
		precision.put(AVG, sum / precision.size());

		return precision;
	}

	/**
	 * Computes for each query the recall at rank n and return the mean
	 * @param k the top-k values to be considered in the result
	 * @param relevanceThreshold documents above this relevance value are considered to be relevant
	 * @return recall per query and the mean under AVG
	 */
	public Map<String, Double> computeRecall(int k, double relevanceThreshold) {
		checkDataIntegrity();
		LinkedHashMap<String, Double> recall = new LinkedHashMap<String, Double>();
		for (String key : results.keySet()) {
			
			log.trace("Res\t{}", results.get(key));
			log.trace("GS\t{}", gs.get(key));
			ImmutablePair<double[], double[]> resultsAndGS = alignGsToResultsRanking(key);
			if (resultsAndGS == null) continue;
			double[] rD = resultsAndGS.getLeft();
			double[] gsD = resultsAndGS.getRight();
			log.trace("Res\t{}", Arrays.toString(rD));
			log.trace("GS\t{}", Arrays.toString(gsD));

			// if number of results smaller than k take min
			int len = Math.min(rD.length, k);
			int relCnt = 0;
			for (int i = 0; i < len; i++) {
				if (gsD[i] >= relevanceThreshold) {
					relCnt++;
				}
			}
			//How many relevant entries the goldstandard has in total
			int gsRelCnt = 0;
			// gsD holds every gold-standard entry of the query, because alignment requires equal
			// sizes and identical keys.
			for (int j = 0; j < gsD.length; j++) {
				if (gsD[j] >= relevanceThreshold) gsRelCnt++;
			}
			// Checking relCnt first also covers a gold standard with no relevant entries, where
			// gsRelCnt is 0. For example, 2 relevant in the top 5 and 4 relevant overall gives
			// 0.5.
			double scr = relCnt == 0 ? 0 : 1.0 * relCnt / gsRelCnt;
			recall.put(key, scr);
		
		}
		
		//calculate AVG
		double sum = 0.0;
		for (Double d : recall.values()) sum += d;
		recall.put(AVG, sum / recall.size());

		return recall;
	}

	public Map<String, Double> computeF1Meausre(int k, double relevanceThreshold) {
		checkDataIntegrity();
		LinkedHashMap<String, Double> fMeasure = new LinkedHashMap<String, Double>();
		
		// Both calls skip the same queries, so precision has an entry for every key in recall.
		Map<String, Double> recall = computeRecall(k, relevanceThreshold);
		Map<String, Double> precision = computePrecision(k, relevanceThreshold);
		
		for (String key : recall.keySet()) {
			// The AVG entries are left out here so that the two aggregates below are built
			// separately.
			if (key.equals(AVG)) continue;
			Double r = recall.get(key);
			Double p = precision.get(key);

			// A zero product also guards against p+r being 0. For example, p=0.4 and r=0.5 give
			// 0.4/0.9, about 0.444.
			Double f1 = (r * p) == 0 ? 0 : ((2 * r * p) / (p + r));
			fMeasure.put(key, f1);
		}
		//Micro f-measure
		double sum = 0.0;
		for (Double d : fMeasure.values()) sum += d;
		// The mean of the per-query F1 values. It is computed before any AVG key is added, so
		// fMeasure holds only queries here.
		fMeasure.put(AVG + "_Micro", sum / fMeasure.size());
		
		//Macro f-measure
		Double r = recall.get(AVG);
		Double p = precision.get(AVG);
		// F1 of the averaged precision and averaged recall, not an average of F1 values.
		Double f1 = (r * p) == 0 ? 0 : ((2 * r * p) / (p + r));
		
		fMeasure.put(AVG + "_Macro", f1);
		
		return fMeasure;
		
	}
	
	
	
	
	
	/**
	 * Computes for each query the Spearman rank correlation between results and goldstandard and the mean.
	 */
	public Map<String, Double> computeSpearmanRankCorrelation() {
		checkDataIntegrity();

		SpearmansCorrelation evaluator = new SpearmansCorrelation();
		LinkedHashMap<String, Double> correlation = new LinkedHashMap<String, Double>();
		for (String key : results.keySet()) {

			ImmutablePair<double[], double[]> resultsAndGS = alignGsToResultsRanking(key);
			if (resultsAndGS == null) continue;
			double[] rD = resultsAndGS.getLeft();
			double[] gsD = resultsAndGS.getRight();
			// Commons-math requires at least two values, and constant values give NaN. Such a query
			// has no correlation and is left out, AVG included.
			if (rD.length < 2) continue;
			double scr = evaluator.correlation(rD, gsD);
			if (Double.isNaN(scr)) continue;
			correlation.put(key, scr);
		}
		
		//calculate AVG
		double sum = 0.0;
		for (Double d : correlation.values()) sum += d;
		correlation.put(AVG, sum / correlation.size());

		return correlation;
	}
	
	/**
	 * Generates two list of doubles from results and gs
	 * both list are of the same size and are ordered by ranking of results.
	 * Relevance values of corresponding entities are at the same position in both lists. 
	 * @param queryIdKey
	 * @return A Pair of lists. Left of results and right of gs.
	 */
	private ImmutablePair<double[],double[]>  alignGsToResultsRanking(String queryIdKey) {
		Map<D, Double> r = results.get(queryIdKey);
		Map<D, Double> gs = this.gs.get(queryIdKey);
		// A null return tells callers to skip the query.
		if (gs == null) {
			log.info("Skipping query {} as no goldstandard was found", queryIdKey);
			return null;
		}
		// Equal sizes, together with the per-entity check below, mean both maps have exactly the
		// same entity keys.
		if (r.size() != gs.size()) {
			log.warn("Skipping query {} as results file has {} entries, but goldstandard has {}", queryIdKey, r.size(), gs.size());
			return null;
		}
		double[] rD = new double[r.size()];
		double[] gsD = new double[r.size()];
		/*
		 * Join results and gs.
		 * Records in gs sorted by current ranking in results.
		 */
		int i = 0;
		// Descending by result score. The sort is stable, so tied scores keep HashMap iteration
		// order, which has no defined order. That can change precision and recall at the cut-off
		// k.
		List<D> resultsOrderedByRanking = getRankedEntites(r);
		for (D e : resultsOrderedByRanking) {
			// Same size but different keys skips the query like the size check above.
			if (gs.get(e) == null) {
				log.warn("Skipping query {} as key {} is missing in goldstandard", queryIdKey, e);
				return null;
			}
			rD[i] = r.get(e);
			gsD[i++] = gs.get(e);
		}
		return new ImmutablePair<double[], double[]>(rD, gsD);
	}

	private List<D> getRankedEntites(Map<D, Double> map) {
		return getRankedEntites(map, Integer.MAX_VALUE);
	}

	private List<D> getRankedEntites(Map<D, Double> map, int topK) {
	    ArrayList<D> topKList = new ArrayList<D>();

	    List list = new LinkedList(map.entrySet());
	    Comparator comp = new Comparator() {
	    	@Override
	        public int compare(Object o1, Object o2) {
	            // Arguments are swapped (o2 vs o1) to get descending order. The values are
	            // Doubles, so the casts hold.
	            return ((Comparable) ((Map.Entry) (o2)).getValue())
	                   .compareTo(((Map.Entry) (o1)).getValue());
	        }
	    };
	    Collections.sort(list, comp);

	    Iterator it = list.iterator();
	    // Integer.MAX_VALUE as topK returns every entity.
	    for (int i=0; it.hasNext() & i<topK; i++) {
	    	Map.Entry entry = (Map.Entry) it.next();
	        topKList.add((D) entry.getKey());
	    }
	    return topKList;
	}

	
	private void checkDataIntegrity() {
		if (results != null && gs != null) return;
		throw new RuntimeException("Faild to load data. Run loadData(InputStream goldstandardData, InputStream resultsData)");
	}

	
	
	/**
	 * Loads data in the EQFE format.
	 * Each goldstandard line has five tab separated columns: 
	 * Query_ID, document ID, Result, Rel, document relevance
	 * wherein: Query_ID is the ID of the query; Result is the result entity; and Rel is the level of relevance
	 * associated with that particular result for that particular query. Lines with Rel "#NV" are skipped.
	 * Each results line has three columns: Query_ID, Result, Rel.
	 */
	public void loadDataEQFE(InputStream goldstandardData, InputStream resultsData) throws InstantiationException, IllegalAccessException {
		//trec format
		gs = new HashMap<String, Map<D, Double>>();
		int gsCnt = 0;
		// Only lines with exactly five columns are taken, and lines whose relevance column is
		// "#NV" are dropped. gsCnt counts accepted lines, so the number logged on a parse error is
		// not the file line number.
		for (ArrayList<String> line : MyFileReader.readXSVFile(goldstandardData, "\t", true)) {
			if (line.size() != 5 || line.get(3).equals("#NV")) continue;
			gsCnt++;
			try {
				/*
				 *  topicId: line.get(0)
				 *  documentID: line.get(1)
				 *  entityId: line.get(2)
				 *  entityRelevance: line.get(3)
				 *  documentRelevances: line.get(4) 
				 */					
				String queryId = line.get(0);
				// The new instance only serves to test the type, so D needs an accessible no-arg
				// constructor. For any type other than WikiEntity or String, that fresh instance
				// itself becomes the key.
				D entity = clsD.newInstance(); 
				if (entity instanceof WikiEntity) {
					entity = (D) new WikiEntity(line.get(2));
				} else if (entity instanceof String) {
					entity = (D) line.get(2);
				} //TODO ELSE throw exception if no constructor for type is present
				
				Double rel = Double.parseDouble(line.get(3));
				Map<D, Double> list =  null;
				if (gs.containsKey(queryId)) {
					list = gs.get(queryId);
				} else {
					list = new HashMap<D, Double>();
					gs.put(queryId, list);
				}
				// A repeated (query, entity) pair keeps the value from the last line read.
				list.put(entity, rel); 
			} catch (NumberFormatException e) {
				log.warn("{} in line {} : {}", e.getMessage(), gsCnt, line);
			}
		}
		log.info("Goldstandard file with {} lines loaded.", gsCnt);
		
		results = new HashMap<String, Map<D, Double>>(); 
		int cnt = 0;
		for (ArrayList<String> line : MyFileReader.readXSVFile(resultsData, "\t", true)) {
			// Unlike gsCnt, cnt counts every line, including malformed ones.
			cnt++;
			if (line.size() != 3) {
				log.warn("Skipping mailformed line {} in results file: {}", cnt, line);
				continue;
			} 
			
			String queryId = line.get(0);
			D entity = clsD.newInstance(); 

			if (entity instanceof WikiEntity) {
				entity = (D) new WikiEntity(line.get(1));
			} else if (entity instanceof String) {
				entity = (D) line.get(1);
			} //TODO ELSE throw exception if no constructor for type is present

			// There is no NumberFormatException handling here. A non-numeric relevance in the
			// results file aborts loading, and gs is already replaced at that point.
			Double rel = Double.parseDouble(line.get(2));
			Map<D, Double> list =  null;
			if (results.containsKey(queryId)) {
				list = results.get(queryId);
			} else {
				list = new HashMap<D, Double>();
				results.put(queryId, list);
			}
			list.put(entity, rel); 

		}
		log.info("Results file with {} lines loaded.", cnt);

		// Both streams are closed here, so callers must not reuse them.
		try {
			goldstandardData.close();
			resultsData.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads data from input streams
	 * File format: UserId \t BookId \t Relevance
	 */
	public void loadDataRecSys(InputStream goldstandardData, InputStream resultsData) throws InstantiationException, IllegalAccessException {
		//trec format
		gs = new HashMap<String, Map<D, Double>>();
		int gsCnt = 0;
		for (ArrayList<String> line : MyFileReader.readXSVFile(goldstandardData, "\t", true)) {
			// Gold-standard lines without exactly three columns are skipped without a log entry.
			if (line.size() != 3) continue;
			gsCnt++;
			try {		
				String queryId = line.get(0);
				D entity = clsD.newInstance(); 
				if (entity instanceof WikiEntity) {
					entity = (D) new WikiEntity(line.get(1));
				} else if (entity instanceof String) {
					entity = (D) line.get(1);
				}
				
				Double rel = Double.parseDouble(line.get(2));
				Map<D, Double> list =  null;
				if (gs.containsKey(queryId)) {
					list = gs.get(queryId);
				} else {
					list = new HashMap<D, Double>();
					gs.put(queryId, list);
				}
				list.put(entity, rel); 
			} catch (NumberFormatException e) {
				log.warn("{} in line {} : {}", e.getMessage(), gsCnt, line);
			}
		}
		log.info("Goldstandard file with {} lines loaded.", gsCnt);
		
		results = new HashMap<String, Map<D, Double>>(); 
		int cnt = 0;
		for (ArrayList<String> line : MyFileReader.readXSVFile(resultsData, "\t", true)) {
			cnt++;
			if (line.size() != 3) {
				log.warn("Skipping mailformed line {} in results file: {}", cnt, line);
				continue;
			} 
			
			String queryId = line.get(0);
			D entity = clsD.newInstance(); 

			if (entity instanceof WikiEntity) {
				entity = (D) new WikiEntity(line.get(1));
			} else if (entity instanceof String) {
				entity = (D) line.get(1);
			} //TODO ELSE throw exception if no constructor for type is present

			Double rel = Double.parseDouble(line.get(2));
			Map<D, Double> list =  null;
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
	
	/**
	 * Computes all evaluations metrics, affected by the variable k
	 * and writes them to a unique file. Tab separated metric, queryId, AVG.
	 * @param outputFile
	 */
	public void writeAllEvalMetrics(String outputFile) {
		// The cut-off and threshold are fixed here. Gold-standard values of 1.0 or more count as
		// relevant.
		int k = 5;
		double relevanceThreshold = 1.0;
		Map<String, Double> spearman = computeSpearmanRankCorrelation();
		Map<String, Double> precision = computePrecision(k, relevanceThreshold);
		Map<String, Double> recall = computeRecall(k, relevanceThreshold);
		// This recomputes precision and recall internally.
		Map<String, Double> fMeasure = computeF1Meausre(k, relevanceThreshold);

		
		try (FileWriterWithEncoding out = new FileWriterWithEncoding(outputFile, "UTF-8", false)) {
			Map<String, Double> map = spearman;
			// Keys are sorted as strings, so the AVG rows land among the query ids in
			// lexicographic order.
			for (String key : Utils.keysSorted(map)) {
				out.write("Spearman\t" + key + "\t" + map.get(key) +"\n");
			}
			
			map = precision;
			for (String key : Utils.keysSorted(map)) {
				out.write("Precision@" + k + "\t" + key + "\t" + map.get(key) +"\n");
			}
			
			map = recall;
			for (String key : Utils.keysSorted(map)) {
				out.write("Recall@" + k + "\t" + key + "\t" + map.get(key) +"\n");
			}

			map = fMeasure;
			for (String key : Utils.keysSorted(map)) {
				out.write("F1@" + k + "\t" + key + "\t" + map.get(key) +"\n");
			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} 
	}
	

	public static void main(String[] args) throws InstantiationException, IllegalAccessException {


		log.info("Loading goldstandard and result files from config file {}", ConfFactory.getConfigFileName());

		String goldstandardFile  = "/recsys/gs-full-treclike.txt";
		String resultsFile  = "/recsys/gs-full-submission-fake.txt";

		//Load files from resources
		InputStream gs = IREvaluator.class.getResourceAsStream(goldstandardFile);
		InputStream res = IREvaluator.class.getResourceAsStream(resultsFile);

		String outputFile = "eval_output_recsys_ideal";

		
		IREvaluator<WikiEntity> eval = new IREvaluator<WikiEntity>(WikiEntity.class);
				
		eval.loadDataRecSys(gs, res);
		eval.writeAllEvalMetrics(outputFile);
		
		log.info("Evaluation output written to {}", outputFile);
		

	}

}

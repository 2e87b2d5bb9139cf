package de.syvelio.EntityRankingEval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * Tests part 002's own IREvaluator, which comes before part 001's on this module's classpath.
 */
public class IREvaluatorTest {

	@Test
	public void mainEvaluatesTheBundledSample() throws Throwable {
		assertTrue(IREvaluator.class.getProtectionDomain().getCodeSource().getLocation().getPath()
				.endsWith("002_EntityRankingEval/target/classes/"));
		EvalOutput.assertSampleRows(() -> IREvaluator.main(new String[0]));
	}

	@Test
	public void evaluatesEqfeDataSkippingNvLines() throws Exception {
		IREvaluator<WikiEntity> eval = new IREvaluator<WikiEntity>(WikiEntity.class);
		// Part 001's test data: ranked Berlin, Paris, Rome with gold 2, 0, 1
		eval.loadDataEQFE(IREvaluatorTest.class.getResourceAsStream("/gold-eqfe.tsv"),
				IREvaluatorTest.class.getResourceAsStream("/run-eqfe.tsv"));
		assertEquals(2.0 / 3, eval.computePrecision(5, 1.0).get("q1"), 1e-9);
		assertEquals(1.0, eval.computeRecall(5, 1.0).get("q1"), 1e-9);
		assertEquals(0.5, eval.computeSpearmanRankCorrelation().get("q1"), 1e-9);
	}

	@Test
	public void spearmanSkipsQueriesItCannotAlignOrCorrelate() throws Exception {
		IREvaluator<String> eval = new IREvaluator<String>(String.class);
		// Part 001's test data: u2 has one book, u3 constant gold values, u4 a book missing from gold.
		eval.loadDataRecSys(IREvaluatorTest.class.getResourceAsStream("/gold-spearman.tsv"),
				IREvaluatorTest.class.getResourceAsStream("/run-spearman.tsv"));
		assertEquals(Map.of("u1", 1.0, IREvaluator.AVG, 1.0), eval.computeSpearmanRankCorrelation());
	}
}

/*
 * Tests IREvaluator on four inputs: the bundled sample through its main, EQFE data read as
 * WikiEntity values, inline RecSys data read as plain strings, and Spearman data with queries that
 * cannot be scored. Each test makes its own evaluator and loads a gold stream and a run stream. It
 * then reads per-query values and the IREvaluator.AVG entry from the maps that the compute methods
 * return. One test also checks the error raised when a metric is computed before anything is
 * loaded.
 */
package de.syvelio.EntityRankingEval;

import static de.syvelio.EntityRankingEval.EvalOutput.assertSampleRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class IREvaluatorTest {

	/**
	 * Joins the lines with newlines and no trailing one into an in-memory UTF-8 stream, so tests
	 * can pass inline TSV to the loaders.
	 */
	static InputStream tsv(String... lines) {
		return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void mainEvaluatesTheBundledSample() throws Throwable {
		// assertSampleRows checks the file that main writes and deletes it even when the check
		// fails.
		assertSampleRows(() -> IREvaluator.main(new String[0]));
	}

	@Test
	public void evaluatesEqfeDataWithWikiEntities() throws Exception {
		IREvaluator<WikiEntity> eval = new IREvaluator<WikiEntity>(WikiEntity.class);
		eval.loadDataEQFE(IREvaluatorTest.class.getResourceAsStream("/gold-eqfe.tsv"),
				IREvaluatorTest.class.getResourceAsStream("/run-eqfe.tsv"));
		// Ranked Berlin, Paris, Rome with gold 2, 0, 1. Three results, so precision divides by 3.
		assertEquals(2.0 / 3, eval.computePrecision(5, 1.0).get("q1"), 1e-9);
		assertEquals(1.0, eval.computeRecall(5, 1.0).get("q1"), 1e-9);
		// F1 is 2 * (2/3) * 1 / (2/3 + 1) = 0.8.
		assertEquals(0.8, eval.computeF1Meausre(5, 1.0).get("q1"), 1e-9);
		// Run ranks are 1, 2, 3 and gold ranks are 1, 3, 2, so the sum of squared differences is 2
		// and rho = 1 - 6*2/(3*8) = 0.5.
		assertEquals(0.5, eval.computeSpearmanRankCorrelation().get("q1"), 1e-9);
	}

	@Test
	public void evaluatesRecSysDataWithStringsSkippingWhatCannotBeAligned() throws Exception {
		IREvaluator<String> eval = new IREvaluator<String>(String.class);
		eval.loadDataRecSys(
				tsv("UserId\tBookId\tRelevance", "u1\ta\t1", "u1\tb\t0", "u2\tc\t0", "u2\td\t0.5", "u3\te\t1"),
				tsv("UserId\tBookId\tRelevance", "u1\ta\t2", "u1\tb\t1", "u1\tmalformed", "u2\tc\t2", "u2\td\t1",
						"u3\te\t1", "u3\tf\t0", "u4\tg\t1"));
		// u3 has more results than gold entries and u4 has no gold standard: both are skipped.
		Map<String, Double> precision = eval.computePrecision(5, 1.0);
		assertEquals(Set.of("u1", "u2", IREvaluator.AVG), precision.keySet());
		// u1 has one relevant book of two (0.5) and u2 none of two (0), so the average over the
		// two kept users is 0.25.
		assertEquals(0.25, precision.get(IREvaluator.AVG), 1e-9);
		// u2 has no relevant book, so its recall is 0.
		Map<String, Double> recall = eval.computeRecall(5, 1.0);
		assertEquals(0.0, recall.get("u2"), 0);
		// d's 0.5 is below the 1.0 threshold, so u2 has nothing relevant. u1's recall is 1 and
		// u2's is 0, which averages to 0.5.
		assertEquals(0.5, recall.get(IREvaluator.AVG), 1e-9);
	}

	@Test
	public void failsBeforeLoading() {
		IREvaluator<String> eval = new IREvaluator<String>(String.class);
		// Only the start of the message is compared.
		assertTrue(assertThrows(RuntimeException.class, () -> eval.computeRecall(5, 1.0)).getMessage()
				.startsWith("Faild to load data"));
	}

	@Test
	public void spearmanSkipsQueriesItCannotAlignOrCorrelate() throws Exception {
		IREvaluator<String> eval = new IREvaluator<String>(String.class);
		// u2 has one book, u3 constant gold values, u4 a book missing from its gold standard.
		eval.loadDataRecSys(IREvaluatorTest.class.getResourceAsStream("/gold-spearman.tsv"),
				IREvaluatorTest.class.getResourceAsStream("/run-spearman.tsv"));
		// u1 is the only query left, so the average equals its own value.
		assertEquals(Map.of("u1", 1.0, IREvaluator.AVG, 1.0), eval.computeSpearmanRankCorrelation());
	}
}

package de.syvelio.EntityRankingEval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/**
 * Tests part 002's own IREvaluator, which comes before part 001's on this module's classpath.
 */
public class IREvaluatorTest {

	@Test
	public void mainEvaluatesTheBundledSample() throws Exception {
		assertTrue(IREvaluator.class.getProtectionDomain().getCodeSource().getLocation().getPath()
				.endsWith("002_EntityRankingEval/target/classes/"));
		File out = new File("eval_output_recsys_ideal");
		try {
			IREvaluator.main(new String[0]);
			EvalOutput.assertSampleRows(out);
		} finally {
			out.delete();
		}
	}

	@Test
	public void evaluatesEqfeDataSkippingNvLines() throws Exception {
		IREvaluator<WikiEntity> eval = new IREvaluator<WikiEntity>(WikiEntity.class);
		eval.loadDataEQFE(
				new ByteArrayInputStream(("Query\tDoc\tEntity\tRel\tDocRel\nq1\td1\tBerlin\t2\t1\nq1\td1\tParis\t0\t1\n"
						+ "q1\td2\tRome\t1\t0\nq1\td2\tOslo\t#NV\t0\n").getBytes(StandardCharsets.UTF_8)),
				new ByteArrayInputStream("Query\tEntity\tScore\nq1\tBerlin\t0.9\nq1\tParis\t0.8\nq1\tRome\t0.7\n"
						.getBytes(StandardCharsets.UTF_8)));
		// Ranked Berlin, Paris, Rome with gold 2, 0, 1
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

package de.syvelio.EntityRankingEval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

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
			// 101: 6 of 7 books relevant, all of the top 5; 102: 2 of 4; 103: 1 of 3
			double p = (1 + 0.5 + 1.0 / 3) / 3, r = (5.0 / 6 + 1 + 1) / 3;
			Object[] rows = { "Spearman\t101", 1.0, "Spearman\t102", 1.0, "Spearman\t103", 1.0, "Spearman\tAVG", 1.0,
					"Precision@5\t101", 1.0, "Precision@5\t102", 0.5, "Precision@5\t103", 1.0 / 3, "Precision@5\tAVG", p,
					"Recall@5\t101", 5.0 / 6, "Recall@5\t102", 1.0, "Recall@5\t103", 1.0, "Recall@5\tAVG", r,
					"F1@5\t101", 10.0 / 11, "F1@5\t102", 2.0 / 3, "F1@5\t103", 0.5,
					"F1@5\tAVG_Macro", 2 * p * r / (p + r), "F1@5\tAVG_Micro", (10.0 / 11 + 2.0 / 3 + 0.5) / 3 };
			List<String> lines = Files.readAllLines(out.toPath());
			assertEquals(rows.length / 2, lines.size());
			for (int i = 0; i < rows.length; i += 2) {
				String[] fields = lines.get(i / 2).split("\t");
				assertEquals(rows[i], fields[0] + "\t" + fields[1]);
				assertEquals((Double) rows[i + 1], Double.parseDouble(fields[2]), 1e-9);
			}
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
}

package de.syvelio.EntityRankingEval;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.function.ThrowingRunnable;

/**
 * Checks the files that the evaluators write; part 002's tests use it too.
 */
public class EvalOutput {

	/**
	 * Asserts that the file holds exactly the given rows, in order.
	 * @param rows pairs of "metric \t key" and its value
	 */
	static void assertRows(File file, Object... rows) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(rows.length / 2, lines.size());
		for (int i = 0; i < rows.length; i += 2) {
			String[] fields = lines.get(i / 2).split("\t");
			assertEquals(rows[i], fields[0] + "\t" + fields[1]);
			assertEquals((Double) rows[i + 1], Double.parseDouble(fields[2]), 1e-9);
		}
	}

	/**
	 * Runs an IREvaluator's main and asserts the rows it writes for the bundled /recsys sample.
	 * @param main the call of the main, made in the part whose IREvaluator is tested
	 */
	static void assertSampleRows(ThrowingRunnable main) throws Throwable {
		File file = new File("eval_output_recsys_ideal");
		try {
			main.run();
			// 101: 6 of 7 books relevant, all of the top 5; 102: 2 of 4; 103: 1 of 3
			double p = (1 + 0.5 + 1.0 / 3) / 3, r = (5.0 / 6 + 1 + 1) / 3;
			assertRows(file, "Spearman\t101", 1.0, "Spearman\t102", 1.0, "Spearman\t103", 1.0, "Spearman\tAVG", 1.0,
					"Precision@5\t101", 1.0, "Precision@5\t102", 0.5, "Precision@5\t103", 1.0 / 3, "Precision@5\tAVG", p,
					"Recall@5\t101", 5.0 / 6, "Recall@5\t102", 1.0, "Recall@5\t103", 1.0, "Recall@5\tAVG", r,
					"F1@5\t101", 10.0 / 11, "F1@5\t102", 2.0 / 3, "F1@5\t103", 0.5,
					"F1@5\tAVG_Macro", 2 * p * r / (p + r), "F1@5\tAVG_Micro", (10.0 / 11 + 2.0 / 3 + 0.5) / 3);
		} finally {
			file.delete();
		}
	}
}

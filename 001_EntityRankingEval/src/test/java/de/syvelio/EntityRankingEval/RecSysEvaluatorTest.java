/*
 * Writes two small TSV files to a temporary folder and runs RecSysEvaluator's main on them, first
 * in FULL mode and then in SUMMARY mode. The rows written are compared with values worked out by
 * hand.
 */
package de.syvelio.EntityRankingEval;

import static de.syvelio.EntityRankingEval.EvalOutput.assertRows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecSysEvaluatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesPrecisionRecallAndF1PerUserAndTheirAverages() throws Exception {
		File gold = tmp.newFile("gold.tsv");
		Files.writeString(gold.toPath(), "UserId\tBookId\tRelevance\n"
				+ "u1\tb1\t1\nu1\tb2\t0\nu1\tb3\t1\nu1\tb4\t1\nu1\tb5\t0\nu1\tb6\t1\nu2\tb1\t0\nu2\tb2\t1\nu2\tb3\t0\n");
		File run = tmp.newFile("run.tsv");
		Files.writeString(run.toPath(), "UserId\tBookId\tRelevance\n"
				+ "u1\tb6\t1\nu1\tb5\t2\nu1\tb4\t3\nu1\tb3\t4\nu1\tb2\t5\nu1\tb1\t6\nu2\tb1\t3\nu2\tb2\t2\nu2\tb3\t1\n");
		// The output is expected at run.tsv.eval in the working directory, outside the temporary
		// folder, so the finally block deletes it.
		File out = new File("run.tsv.eval");
		try {
			// u1: 3 relevant in the top 5 of 6 books, 4 relevant overall; u2: 1 relevant of 3 books
			RecSysEvaluator.main(new String[] { gold.getPath(), run.getPath(), "FULL" });
			// u1's F1 is 2*0.6*0.75/(0.6+0.75) = 0.9/1.35. For u2, precision 1/3 and recall 1 give
			// 0.5.
			double p = (0.6 + 1.0 / 3) / 2, r = (0.75 + 1.0) / 2;
			assertRows(out, "Precision@5\tAVG", p, "Precision@5\tu1", 0.6, "Precision@5\tu2", 1.0 / 3,
					"Recall@5\tAVG", r, "Recall@5\tu1", 0.75, "Recall@5\tu2", 1.0,
					"F1@5\tAVG_Macro", 2 * p * r / (p + r), "F1@5\tAVG_Micro", (0.9 / 1.35 + 0.5) / 2,
					"F1@5\tu1", 0.9 / 1.35, "F1@5\tu2", 0.5);

			// This run writes to the same file again, and in SUMMARY mode only the AVG rows
			// remain.
			RecSysEvaluator.main(new String[] { gold.getPath(), run.getPath(), "SUMMARY" });
			assertRows(out, "Precision@5\tAVG", p, "Recall@5\tAVG", r,
					"F1@5\tAVG_Macro", 2 * p * r / (p + r), "F1@5\tAVG_Micro", (0.9 / 1.35 + 0.5) / 2);
		} finally {
			out.delete();
		}
	}
}

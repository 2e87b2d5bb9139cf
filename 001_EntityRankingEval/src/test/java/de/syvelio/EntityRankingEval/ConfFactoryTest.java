/*
 * Checks that ConfFactory's configuration gives gold.tsv as the goldstandard entry.
 */
package de.syvelio.EntityRankingEval;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfFactoryTest {

	@Test
	public void readsTheConfigurationFileFromTheClasspath() {
		assertEquals("gold.tsv", ConfFactory.getConf().getString("goldstandard"));
	}
}

package de.syvelio.EntityRankingEval;

import java.util.Objects;

/**
 * An entity of a ranking, identified by the id read from the gold standard or results file.
 */
public class WikiEntity {

	private String id;

	public WikiEntity() {
	}

	public WikiEntity(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WikiEntity && Objects.equals(id, ((WikiEntity) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}
}

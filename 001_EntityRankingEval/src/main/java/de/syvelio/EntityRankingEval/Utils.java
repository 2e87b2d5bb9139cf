/*
 * Two static helpers: one turns a list into a double array of its elements' hash codes, and the
 * other returns a map's keys as a new list sorted in natural order.
 */
package de.syvelio.EntityRankingEval;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Utils {

	public static <O> double[] listToDoubleArray(List<O> objectsList) {
		double[] res = new double[objectsList.size()];
		for (int i = 0; i < objectsList.size(); i++) {
			res[i] = objectsList.get(i).hashCode();
		}
		return res;
	}

	public static <K extends Comparable,V> List<K> keysSorted(Map<K,V> map) {
		List<K> list = new LinkedList<K>();
		list.addAll(map.keySet());
		Collections.sort(list);
		return list;
	}
	
}

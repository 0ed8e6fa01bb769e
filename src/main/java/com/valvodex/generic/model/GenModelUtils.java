package com.valvodex.generic.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GenModelUtils {

	// hide default constructor
	private GenModelUtils() {
	}

	public static String generateMapKey(int first, int second) {
		return first + ":" + second;
	}

	/**
	 * Both null counts as equal, so a cell that is on no path matches a cell that needs none.
	 */
	public static boolean isArrayEqualToArray(List<Integer> array1, List<Integer> array2) {
		return Objects.equals(array1, array2);
	}

	public static boolean isArrayEqualToArrayReversed(List<Integer> array1, List<Integer> array2) {
		if ((array1 == null) || (array2 == null)) {
			return array1 == array2;
		}
		if (array1.size() != array2.size()) {
			return false;
		}
		for (int i = 0; i < array1.size(); i++) {
			if (!array1.get(i).equals(array2.get(array2.size() - 1 - i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public static <T> T safeArrayListGet(ArrayList<T> list, int index) {
		if ((index < 0) || (index >= list.size())) {
			return null;
		}
		return list.get(index);
	}

	/**
	 * Puts the element at the index, replacing what is there; a shorter list is first padded with
	 * nulls.
	 */
	public static <T> void safeArrayListInsert(ArrayList<T> list, T element, int index) {
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, element);
	}
}

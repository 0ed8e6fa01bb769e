/*
 * Records bridges between the island cells of a board, each bridge numbered in creation order. For
 * each bridge it stores the sorted endpoint pair under a text key, and each island keeps the
 * bridges that touch it. It also records every grid position a bridge covers and the pairs of
 * bridges that cross. addBridge takes positions from the board's getCellPosition, so the board's
 * index lists must be filled first. Lookups return -1 or an empty set for unknown bridges, islands
 * or positions.
 */
package com.valvodex.generic.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GenModelBridgesMap {
	
	/**
	 * bridgesCount is the number of bridges so far, and also the id the next bridge receives.
	 */
	int bridgesCount;
	
	ArrayList<HashSet<Integer>> islandsBridgeArray;
	HashMap<String, Integer> bridges;
	/**
	 * Maps the key of each grid position to the bridges covering it, with endpoint cells included.
	 */
	HashMap<String, HashSet<Integer>> bridgesPositionsMap;
	
	ArrayList<Integer> bridgesStartArray;
	ArrayList<Integer> bridgesEndArray;
	/**
	 * Indexed by bridge id and kept symmetric by addCrossingBridge; a slot stays null for a bridge
	 * that has never crossed another.
	 */
	ArrayList<HashSet<Integer>> bridgesCrossingArray;
	
	public GenModelBridgesMap()
	{
		bridgesCount = 0;
		islandsBridgeArray = new ArrayList<HashSet<Integer>>();
		bridges = new HashMap<String, Integer>();
		bridgesPositionsMap = new HashMap<String, HashSet<Integer>>();
		bridgesStartArray = new ArrayList<Integer>();
		bridgesEndArray = new ArrayList<Integer>();
		bridgesCrossingArray = new ArrayList<HashSet<Integer>>();
	}
	
	public int addBridge(int island1, int island2, GenModelBoard board) {
		int bridge = bridgesCount;
		// Sorting the endpoints gives (5,2) and (2,5) the same key, and makes start less than end
		// for every bridge.
		int fromIsland = Math.min(island1, island2);
		int toIsland = Math.max(island1, island2);

		String pairKey = GenModelUtils.generateMapKey(fromIsland, toIsland);
		// Adding a pair that already exists still creates a new id, and the key then points at the
		// new one.
		bridges.put(pairKey, bridge);
		// Each list's size equals bridgesCount, so inserting at index bridge appends.
		bridgesStartArray.add(bridge, fromIsland);
		bridgesEndArray.add(bridge, toIsland);
		
		
		// A set is placed for an island whose slot reads back null; after that both islands list
		// the new bridge.
		if (GenModelUtils.safeArrayListGet(islandsBridgeArray, island1) == null) {
			GenModelUtils.safeArrayListInsert(islandsBridgeArray, new HashSet<Integer>(), island1);
		}
		if (GenModelUtils.safeArrayListGet(islandsBridgeArray, island2) == null) {
			GenModelUtils.safeArrayListInsert(islandsBridgeArray, new HashSet<Integer>(), island2);
		}
		islandsBridgeArray.get(island1).add(bridge);
		islandsBridgeArray.get(island2).add(bridge);

		GenModelPosition pos1 = board.getCellPosition(island1);
		GenModelPosition pos2 = board.getCellPosition(island2);
		// Bounding rows and columns decide the shape: a shared row is horizontal and a shared
		// column vertical. A pair sharing neither records no positions and no crossings.
		int row1 = Math.min(pos1.getRow(), pos2.getRow());
		int row2 = Math.max(pos1.getRow(), pos2.getRow());
		int col1 = Math.min(pos1.getCol(), pos2.getCol());
		int col2 = Math.max(pos1.getCol(), pos2.getCol());

		if (row1 == row2) {
			// bridge is horizontal
			for (int x = col1; x <= col2; x++) {
				String key = GenModelUtils.generateMapKey(row1, x);
				if (!bridgesPositionsMap.containsKey(key)) {
					bridgesPositionsMap.put(key, new HashSet<Integer>());
				}
				HashSet<Integer> bridgesAtPosition = bridgesPositionsMap.get(key);
				bridgesAtPosition.add(bridge);
				// A crossing is recorded only at interior cells of the new bridge, with each bridge
				// there that does not join the same two islands. Example: row 2 from col 0 to 4,
				// then col 2 from row 0 to 4, cross at (2,2).
				if ((x > col1) && (x < col2)) {
					for (Integer other : bridgesAtPosition) {
						// The new bridge is itself in the set and fails this test, as does any
						// bridge joining the same two islands, so neither is recorded as a
						// crossing.
						if ((bridgesStartArray.get(other) != fromIsland) || (bridgesEndArray.get(other) != toIsland)) {
							this.addCrossingBridge(bridge, other);
						}
					}
				}
			}
		}
		else if (col1 == col2) {
			// bridge is vertical
			for (int y = row1; y <= row2; y++) {
				String key = GenModelUtils.generateMapKey(y, col1);
				if (!bridgesPositionsMap.containsKey(key)) {
					bridgesPositionsMap.put(key, new HashSet<Integer>());
				}
				HashSet<Integer> bridgesAtPosition = bridgesPositionsMap.get(key);
				bridgesAtPosition.add(bridge);
				// The same interior-cell rule as the horizontal case, applied down the column.
				if ((y > row1) && (y < row2)) {
					for (Integer other : bridgesAtPosition) {
						if ((bridgesStartArray.get(other) != fromIsland) || (bridgesEndArray.get(other) != toIsland)) {
							this.addCrossingBridge(bridge, other);
						}
					}
				}
			}
		}

		// Incremented last, so getBridgeStart and getBridgeEnd accept the new id only once the
		// bridge is fully recorded.
		bridgesCount++;
		
		return bridge;
	}
	
	/**
	 * Records the crossing both ways so each bridge finds the other; sets ignore duplicates, so a
	 * pair meeting at several cells is stored once.
	 */
	void addCrossingBridge(int bridge1, int bridge2) {
		if (GenModelUtils.safeArrayListGet(bridgesCrossingArray, bridge1) == null) {
			GenModelUtils.safeArrayListInsert(bridgesCrossingArray, new HashSet<Integer>(), bridge1);
		}
		if (GenModelUtils.safeArrayListGet(bridgesCrossingArray, bridge2) == null) {
			GenModelUtils.safeArrayListInsert(bridgesCrossingArray, new HashSet<Integer>(), bridge2);
		}

		bridgesCrossingArray.get(bridge1).add(bridge2);
		bridgesCrossingArray.get(bridge2).add(bridge1);
	}
	
	public HashSet<Integer> getBridgeCrossings(int bridge) {
		HashSet<Integer> result = GenModelUtils.safeArrayListGet(bridgesCrossingArray, bridge); 
		return result != null ? result : new HashSet<Integer>();
	}
	
	public int getBridgeEnd(int bridge) {
		// Ids outside 0 to bridgesCount - 1 give -1.
		return ((bridge >= 0) && (bridge < bridgesCount)) ? bridgesEndArray.get(bridge) : -1;
	}

	public int getBridgeIndex(int island1, int island2) {
		int x1 = Math.min(island1, island2);
		int x2 = Math.max(island1, island2);
		String key = GenModelUtils.generateMapKey(x1, x2);

		Integer resultObj = bridges.get(key);
		int result = (resultObj != null) ? resultObj : -1;
		
		return result;
	}

	/**
	 * Returns a bridge at the position that has cellIndex as either endpoint, or -1 if none does.
	 * HashSet iteration order is unspecified, so when several bridges match, which one comes back
	 * is not fixed.
	 */
	public int getBridgeIndex(int cellIndex, GenModelPosition position) {

		HashSet<Integer> bridgesAtPosition = getBridgesAt(position);
		int bridgeIndex = - 1;
		for (Integer bridge : bridgesAtPosition) {
			if ((getBridgeStart(bridge) == cellIndex) || (getBridgeEnd(bridge) == cellIndex)) {
				bridgeIndex = bridge;
				break;
			}
		}
		return bridgeIndex;
	}

	public int getBridgeStart(int bridge) {
		return ((bridge >= 0) && (bridge < bridgesCount)) ? bridgesStartArray.get(bridge) : -1;
	}
	
	HashSet<Integer> getBridgesAt(int row, int col) {
		String key = GenModelUtils.generateMapKey(row, col);
		HashSet<Integer> result = bridgesPositionsMap.get(key);
		return result != null ? result : new HashSet<Integer>();
	}
	
	HashSet<Integer> getBridgesAt(GenModelPosition pos) {
		return getBridgesAt(pos.getRow(), pos.getCol());
	}

	public int getBridgesCount() {
		return bridgesCount;
	}
	
	HashSet<Integer> getIslandBridges(int cellIndex) {
		HashSet<Integer> result = GenModelUtils.safeArrayListGet(islandsBridgeArray, cellIndex);
		return result != null ? result : new HashSet<Integer>();
	}
}

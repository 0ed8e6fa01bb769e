/*
 * Indexes parsed blocks both by insertion order and by their type string, and tracks the cell
 * count of the longest block. addBlock assigns each block the next index, and the getters take
 * that index. For indexes out of range they return null or 0 rather than throwing.
 */
package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GenModelBlocksMap<T extends GenFormatBlock> {
	
	int longestBlock;
	
	HashMap<String, HashSet<Integer>> blockTypes;
	ArrayList<T> blocks;
	
	public GenModelBlocksMap() {
		longestBlock = 0;
		blockTypes = new HashMap<String, HashSet<Integer>>();
		blocks = new ArrayList<T>();
	}
	
	/**
	 * The id is the list size before the add, so ids run 0, 1, 2 and so on. A null type is a valid
	 * HashMap key, so all blocks without a type attribute share one group. The block must already
	 * be parsed, because getCells is null before startParse.
	 */
	int addBlock(T block) {
		int blockId = blocks.size();
		String blockType = block.getType();
		
		blocks.add(block);
		if (!blockTypes.containsKey(blockType)) {
			blockTypes.put(blockType, new HashSet<Integer>());
		}
		
		blockTypes.get(blockType).add(blockId);
		if (longestBlock < block.getCells().size()) {
			longestBlock = block.getCells().size();
		}
	
		return blockId;
	}
	
	public T getBlockByIndex(int blockIndex) {
		if (((blockIndex < 0) || (blockIndex >= blocks.size()))) {
			return null;
		}
		return blocks.get(blockIndex);
	}
	
	public ArrayList<Integer> getBlockCellsByIndex(int blockIndex) {
		if (((blockIndex < 0) || (blockIndex >= blocks.size()))) {
			return null;
		}
		return blocks.get(blockIndex).getCells();
	}

	public int getBlockLengthByIndex(int blockIndex) {
		if (((blockIndex < 0) || (blockIndex >= blocks.size()))) {
			return 0;
		}
		return blocks.get(blockIndex).getCells().size();
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the index; an unknown type gives
	 * an empty set.
	 */
	public HashSet<Integer> getBlocksByType(String type) {
		HashSet<Integer> tempSet = blockTypes.get(type); 
		HashSet<Integer> retVal = new HashSet<Integer>();
		if( tempSet != null ) {
			retVal.addAll( tempSet );
		}
		return retVal;
	}
	
	public int getBlocksCount() {
		return (blocks != null) ? blocks.size() : 0;
	}
}

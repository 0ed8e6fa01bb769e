/*
 * A generic grid board that keeps per-cell solution, current and initial values in lists aligned
 * by cell index. It also keeps a row-by-column grid that maps positions to cell indexes, and
 * reverse lists that map each index back to its row and column. Subclasses fill these through
 * setCellIndex and the arrays, and calculateSolvedCellsCount then seeds the solved and filled
 * counters. From then on setCellCurrent keeps both counters up to date by deltas. hasSave, and the
 * status getters that use it, need init to have supplied a save object.
 */
package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatBlock;
import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;
import java.util.Objects;

public class GenModelBoard<T> {
	
	/**
	 * Marks a grid hole or an unknown position; valid cell indexes are non-negative, so this value
	 * never collides with one.
	 */
	public static int NULL_INDEX = Integer.MIN_VALUE;
	
	protected GenFormatData data;
	protected GenFormatSave save;
	
	/**
	 * initialCellsCount is the filled count the board starts from; getIsEmpty and getIsCleared
	 * compare against it, and nothing in this class changes it from 0.
	 */
	int initialCellsCount;
	int solvedCellsCount;
	int filledCellsCount;
	
	protected ArrayList<T> cellsSolutionArray;
	protected ArrayList<T> cellsCurrentArray;
	protected ArrayList<T> cellsInitialArray;
	/**
	 * cellsGrid.get(row).get(col) is a cell index, or NULL_INDEX for a hole; rows can differ in
	 * length.
	 */
	protected ArrayList<ArrayList<Integer>> cellsGrid;
	protected ArrayList<Integer> cellsRowsArray;
	protected ArrayList<Integer> cellsColsArray;
	
	public GenModelBoard() {
		initialCellsCount = 0;
		solvedCellsCount = 0;
		filledCellsCount = 0;
		cellsSolutionArray = new ArrayList<T>();
		cellsCurrentArray = new ArrayList<T>();
		cellsInitialArray = new ArrayList<T>();
		cellsGrid = new ArrayList<ArrayList<Integer>>();
		cellsRowsArray = new ArrayList<Integer>();
		cellsColsArray = new ArrayList<Integer>();
	}

	protected <T extends GenFormatBlock> int addBlock(GenModelBlocksMap<T> blocksMap, T block) {
		return blocksMap.addBlock(block);
	}
	
	protected void addBridge(GenModelBridgesMap bridgesMap, int fromIsland, int toIsland) {
		bridgesMap.addBridge(fromIsland, toIsland, this);
	}

	/**
	 * Recomputes both counters from scratch over every solution index; it must run once the lists
	 * are filled, because setCellCurrent only adjusts the counters by deltas.
	 */
	protected void calculateSolvedCellsCount() {
		solvedCellsCount = 0;
		filledCellsCount = 0;
		
		for (int i = 0; i<cellsSolutionArray.size(); i++) {
			if (getIsCellSolved(i)) {
				solvedCellsCount++;
			}
			if (getIsCellFilled(i)) {
				filledCellsCount++;
			}
		}
		
	}

	/**
	 * emptyValue and nullValue both return null here, and getIsCellFilled compares against them by
	 * reference; subclasses override them to supply distinct markers.
	 */
	public T emptyValue() {
		return null;
	}

	public T getCellCurrent(int cellIndex) {
		if ((cellIndex < 0) || (cellIndex >= cellsCurrentArray.size())) {
			return nullValue();
		}

		return cellsCurrentArray.get(cellIndex);
	}

	public int getCellIndex(int row, int col) {
		// Row bounds are checked before column bounds so ragged rows are safe to index; off-grid
		// positions give NULL_INDEX, and so do stored holes.
		if ((row < 0) || (row >= cellsGrid.size()) || (cellsGrid.get(row) == null) || (col < 0) || (col >= cellsGrid.get(row).size())) {
			return NULL_INDEX;	
		}

		return cellsGrid.get(row).get(col);
	}
	
	public int getCellIndex(GenModelPosition pos) {
		return getCellIndex(pos.getRow(), pos.getCol());
	}

	/**
	 * Moves from a cell's stored position by the given offsets: a cell at (2,3) with offsets
	 * (-1,0) gives the index at (1,3), or NULL_INDEX if that position is off the grid.
	 */
	public int getCellIndexOffset(int rowOffset, int colOffset, int cellIndex) {
		if ((cellIndex < 0) || (cellIndex >= cellsRowsArray.size()) || (cellsRowsArray.get(cellIndex) == null) || (cellsColsArray.get(cellIndex) == null)) {
			return NULL_INDEX;	
		}

		return getCellIndex(cellsRowsArray.get(cellIndex)+rowOffset, 
							cellsColsArray.get(cellIndex)+colOffset);
	}

	public GenModelPosition getCellPosition(int cellIndex) {
		if ((cellIndex < 0) || (cellIndex >= cellsRowsArray.size()) || (cellsRowsArray.get(cellIndex) == null) || (cellsColsArray.get(cellIndex) == null)) {
			return GenModelPosition.nullPosition;
		}

		int r = cellsRowsArray.get(cellIndex);
		int c = cellsColsArray.get(cellIndex);

		return new GenModelPosition (r, c);
	}

	public T getCellSolution(int cellIndex) {
		if ((cellIndex < 0) || (cellIndex >= cellsSolutionArray.size())) {
			return nullValue();	
		}

		return cellsSolutionArray.get(cellIndex);
	}

	public int getCellsCount() {
		return cellsSolutionArray.size();
	}

	public int getColsCount() {
		// The width is taken from row 0 only; other rows may be shorter or longer.
		return cellsGrid.size() > 0 ? cellsGrid.get(0).size() : 0;
	}

	public boolean getIsCellFilled(int index) {
		T tempValue = getCellCurrent(index);
		// The comparison uses != rather than equals, so a boxed value that is equal to a marker
		// but not the same object still counts as filled.
		return tempValue != nullValue() && tempValue != emptyValue();
	}

	public boolean getIsCellSolved(int index) {
		// Objects.equals treats two nulls as equal, so an index out of range of both lists counts
		// as solved.
		return Objects.equals(getCellCurrent(index), getCellSolution(index));
	}
	
	public boolean getIsCleared() {
		// The board counts as cleared when it is back at its initial filled count and no saved
		// progress exists.
		return (filledCellsCount == initialCellsCount) && !hasSave();
	}
	
	public boolean getIsEmpty() {
		return (filledCellsCount == initialCellsCount);
	}
	
	public boolean getIsFilled() {
		return filledCellsCount == cellsSolutionArray.size();
	}

	public boolean getIsSolved() {
		return solvedCellsCount == getCellsCount();
	}

	public int getRowsCount() {
		return cellsGrid.size();
	}

	public boolean hasSave() {
		// A save counts if it has a positive total or is marked solved; save must have been set by
		// init first.
		return save.getTotal() > 0 || save.isSolved();
	}

	public void init(GenFormatData data, GenFormatSave save) {
		this.data = data;
		this.save = save;
	}

	public T nullValue() {
		return null;
	}

	public void setCellCurrent(int index, T value, boolean override) {
		setCellCurrent(index, value, override, null);
	}

	public void setCellCurrent(int index, T value, boolean override, Object color) {
		// Indexes outside the solution list and writes of an unchanged value return early, leaving
		// the counters untouched; the index must also exist in cellsCurrentArray for the set call.
		if ((index < 0) || (index >= cellsSolutionArray.size()) || Objects.equals(getCellCurrent(index), value)) {
			return;
		}

		// The old value's contribution is removed before the write and the new one's added after
		// it. For example, a solved, filled cell set to empty decrements both counters and
		// increments neither. The color argument is not used here.
		if (getIsCellSolved(index)) {
			solvedCellsCount--;
		}
		if (getIsCellFilled(index)) {
			filledCellsCount--;
		}
		
		cellsCurrentArray.set(index, value);
		
		if (getIsCellSolved(index)) {
			solvedCellsCount++;
		}
		if (getIsCellFilled(index)) {
			filledCellsCount++;
		}
	}

	/**
	 * Grows the grid as needed: setting (2,1) on an empty grid adds three rows and pads row 2 to
	 * two slots with NULL_INDEX. row and col must be non-negative. A negative index only marks a
	 * grid hole and leaves the reverse lists alone.
	 */
	protected void setCellIndex(int index, int row, int col) {
		while (cellsGrid.size() <= row) {
			cellsGrid.add(new ArrayList<Integer>());
		}
		while (cellsGrid.get(row).size() <= col) {
			cellsGrid.get(row).add(NULL_INDEX);
		}
		cellsGrid.get(row).set(col, index);

		if (index >= 0) {
			while (cellsRowsArray.size() <= index) {
				cellsRowsArray.add(NULL_INDEX);
			}
			while (cellsColsArray.size() <= index) {
				cellsColsArray.add(NULL_INDEX);
			}
			cellsRowsArray.set(index, row);
			cellsColsArray.set(index, col);
		}
	}
}

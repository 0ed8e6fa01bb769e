/*
 * Holds a path puzzle board whose cells store the index of the path covering them, with -1 marking
 * an empty cell. init sets up the base board, resets the path lists and then fills the solution,
 * current and initial cell arrays row by row from the parsed puzzle data and the save. Solution
 * cells and paths always come from the puzzle. Current ones come from the save unless it is marked
 * solved, in which case the puzzle's solution is used instead. A cell counts as solved when its
 * current path matches its solution path in either direction.
 */
package com.valvodex.linkapix.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatPath;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBoard;
import com.valvodex.generic.model.GenModelCellsPath;
import com.valvodex.generic.model.GenModelUtils;
import com.valvodex.linkapix.format.LapFormatData;
import com.valvodex.linkapix.format.LapFormatSave;

import java.util.ArrayList;

public class LapModelBoard extends GenModelBoard<Integer> {

	/**
	 * Paths drawn by the player, stored at their path index so that a cell's value leads straight
	 * to its path.
	 */
	private ArrayList<GenModelCellsPath> currentPaths;
	/**
	 * Cell count of the longest solution path, set only while initCells reads the solution.
	 */
	private int maxPathLength;
	private ArrayList<GenModelCellsPath> solutionPaths;

	private ArrayList<Integer> getCurrentPathForCell(int cellIndex) {
		return getCurrentPath(getCellCurrent(cellIndex));
	}

	private ArrayList<Integer> getSolutionPathForCell(int cellIndex) {
		return getSolutionPath(getCellSolution(cellIndex));
	}

	private void initCells(GenFormatData data, GenFormatSave save) {

		LapFormatData lapData = (LapFormatData) data;
		LapFormatSave lapSave = (LapFormatSave) save;
		// Without both puzzle data and a save, this method adds no cells and the path lists stay
		// empty.
		if ((lapData == null) || (lapSave == null)) {
			return;
		}

		int cellIndex = 0;
		for (int row = 0; row < lapData.getHeight(); ++row) {
			for (int column = 0; column < lapData.getWidth(); ++column) {
				cellsSolutionArray.add(emptyValue());
				cellsCurrentArray.add(emptyValue());
				cellsInitialArray.add(emptyValue());
				// Indices are handed out row by row, so on a 5-wide board row 1, column 3 gets
				// index 8.
				setCellIndex(cellIndex++, row, column);
			}
		}

		maxPathLength = 0;

		for (GenFormatPath path : lapData.getSolution().getPaths()) {
			GenModelCellsPath modelPath = GenModelCellsPath.create(path.getColorId());

			int modelPathIndex = path.getId();
			// path cells are stored as (column, row) pairs
			for (int index = 0; index < path.getCells().size(); index += 2) {
				int row = path.getCells().get(index + 1);
				int column = path.getCells().get(index);
				cellIndex = getCellIndex(row, column);
				// A path with a negative id takes its first cell's index as its path index; a path
				// starting at column 3, row 1 on that 5-wide board becomes path 8.
				if (modelPathIndex < 0) {
					modelPathIndex = cellIndex;
				}
				cellsSolutionArray.set(cellIndex, modelPathIndex);
				modelPath.insertTailCell(cellIndex);
			}

			// The path goes in at its path index rather than being appended, so the value written
			// into its cells finds it.
			GenModelUtils.safeArrayListInsert(solutionPaths, modelPath, modelPathIndex);
			if (modelPath.getCount() > maxPathLength) {
				maxPathLength = modelPath.getCount();
			}
		}

		// A save marked solved is replaced by the puzzle's solution, so the current state repeats
		// it exactly.
		for (GenFormatPath path : (lapSave.isSolved() ? lapData.getSolution().getPaths() : lapSave.getSolution().getPaths())) {
			GenModelCellsPath modelPath = GenModelCellsPath.create(path.getColorId());

			int modelPathIndex = path.getId();
			for (int index = 0; index < path.getCells().size(); index += 2) {
				int row = path.getCells().get(index + 1);
				int column = path.getCells().get(index);
				cellIndex = getCellIndex(row, column);
				if (modelPathIndex < 0) {
					modelPathIndex = cellIndex;
				}
				cellsCurrentArray.set(cellIndex, modelPathIndex);
				modelPath.insertTailCell(cellIndex);
			}

			GenModelUtils.safeArrayListInsert(currentPaths, modelPath, modelPathIndex);
		}

		// Called only after both cell arrays and both path lists are complete.
		calculateSolvedCellsCount();
	}

	@Override
	public Integer emptyValue() {
		return -1;
	}

	/**
	 * Returns the cells of the current path at this index, or null when none is stored there.
	 */
	public ArrayList<Integer> getCurrentPath(int pathIndex) {
		GenModelCellsPath cellsPath = GenModelUtils.safeArrayListGet(currentPaths, pathIndex);
		return cellsPath != null ? cellsPath.getCells() : null;
	}

	public int getCurrentPathColor(int pathIndex) {
		GenModelCellsPath cellsPath = GenModelUtils.safeArrayListGet(currentPaths, pathIndex);
		// nullValue() is returned as the colour when the index holds no path.
		return cellsPath != null ? cellsPath.getColor() : nullValue();
	}

	/**
	 * Builds a new list holding only the non-null entries, so callers get no null paths.
	 */
	public ArrayList<GenModelCellsPath> getCurrentPaths() {
		ArrayList<GenModelCellsPath> paths = new ArrayList<GenModelCellsPath>();
		for (GenModelCellsPath path : currentPaths) {
			if (path != null) {
				paths.add(path);
			}
		}
		return paths;
	}

	public int getCurrentPathsCount() {
		return currentPaths.size();
	}

	@Override
	public boolean getIsCellSolved(int cellIndex) {

		// Both paths are found through the path index each array holds for this cell; the reversed
		// comparison lets a path drawn end to start still count.
		ArrayList<Integer> currentPath = getCurrentPathForCell(cellIndex);
		ArrayList<Integer> solutionPath = getSolutionPathForCell(cellIndex);

		return GenModelUtils.isArrayEqualToArray(currentPath, solutionPath)
			|| GenModelUtils.isArrayEqualToArrayReversed(currentPath, solutionPath);

	}

	public int getMaxPathLength() {
		return maxPathLength;
	}

	public ArrayList<Integer> getSolutionPath(int pathIndex) {
		GenModelCellsPath cellsPath = GenModelUtils.safeArrayListGet(solutionPaths, pathIndex);
		return cellsPath != null ? cellsPath.getCells() : null;
	}

	public int getSolutionPathColor(int pathIndex) {
		GenModelCellsPath cellsPath = GenModelUtils.safeArrayListGet(solutionPaths, pathIndex);
		return cellsPath != null ? cellsPath.getColor() : nullValue();
	}

	public int getSolutionPathsCount() {
		return solutionPaths.size();
	}

	@Override
	public void init(GenFormatData data, GenFormatSave save) {
		
		super.init(data, save);
		
		// Fresh lists on each init, so a repeated call keeps no paths from an earlier board.
		solutionPaths = new ArrayList<GenModelCellsPath>();
		currentPaths = new ArrayList<GenModelCellsPath>();
		maxPathLength = 0;

		initCells(data, save);
	}

}

/*
 * Checks that a board built from one puzzle of the built-in volume and a parsed save reports its
 * size, its solution paths and whether it is saved, cleared or solved. Each test goes through
 * board(), so the puzzle and save XML are the only inputs that change.
 */
package com.valvodex.linkapix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvodex.generic.GenXmlParser;
import com.valvodex.linkapix.format.LapFormatData;
import com.valvodex.linkapix.format.LapFormatSave;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class LapModelBoardTest {

	/**
	 * Three paths for puzzle 0 whose coordinate pairs keep the second number fixed. The colours
	 * alternate 1, 0, 1, and the middle path is listed with its first coordinate falling from 3 to
	 * 0.
	 */
	private static final String STRIPES_PATHS = "<path color=\"1\" id=\"0\">0 0 1 0 2 0 3 0</path>"
			+ "<path color=\"0\" id=\"1\">3 1 2 1 1 1 0 1</path>"
			+ "<path color=\"1\" id=\"2\">0 2 1 2 2 2 3 2</path>";

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the whole volume file again on each call and keeps only the chosen puzzle. init then
	 * combines that puzzle with the save. The file path is relative, so the tests must run from
	 * the project root.
	 */
	private static LapModelBoard board(int puzzleIndex, String saveXml) throws Exception {
		LapFormatData data = new LapFormatData();
		try (InputStream volume = new FileInputStream("src/main/assets/volumes/builtin.xml")) {
			GenXmlParser.parse(stream(GenXmlParser.splitPuzzles(volume).get(puzzleIndex)), data);
		}
		LapFormatSave save = new LapFormatSave();
		GenXmlParser.parse(stream(saveXml), save);
		LapModelBoard board = new LapModelBoard();
		board.init(data, save);
		return board;
	}

	@Test
	public void builtinPuzzleBuildsItsBoardAndSolutionPaths() throws Exception {
		// An empty save element gives hasSave false and getIsCleared true.
		LapModelBoard board = board(2, "<save/>");

		assertEquals(4, board.getRowsCount());
		assertEquals(5, board.getColsCount());
		assertEquals(5, board.getSolutionPathsCount());
		assertEquals(6, board.getMaxPathLength());
		// the bent path (1,1) (2,1) (2,2) (1,2), as (column, row) pairs
		assertEquals(Arrays.asList(6, 7, 12, 11), board.getSolutionPath(board.getCellSolution(board.getCellIndex(2, 1))));
		assertFalse(board.hasSave());
		assertTrue(board.getIsCleared());
	}

	@Test
	public void pathDrawnInReverseCountsAsSolvedAndAWrongPathDoesNot() throws Exception {
		// The fourth path is left unclosed so that the two saves differ only in whether it ends at
		// 3 3.
		String lastPath = "<path color=\"0\" id=\"3\">0 3 1 3 2 3";
		LapModelBoard solved = board(0, "<save total=\"4\"><solution>" + STRIPES_PATHS + lastPath + " 3 3</path></solution></save>");
		// Here the fourth path stops one cell short, at three cells, so getIsSolved must be false.
		LapModelBoard wrong = board(0, "<save total=\"4\"><solution>" + STRIPES_PATHS + lastPath + "</path></solution></save>");

		assertTrue(solved.hasSave());
		assertTrue(solved.getIsSolved());
		assertFalse(wrong.getIsSolved());
	}

	@Test
	public void saveMarkedSolvedShowsTheSolution() throws Exception {
		// The solved attribute alone, with no paths at all, is enough for getIsSolved.
		LapModelBoard board = board(1, "<save solved=\"true\"/>");

		assertTrue(board.hasSave());
		assertTrue(board.getIsSolved());
	}
}

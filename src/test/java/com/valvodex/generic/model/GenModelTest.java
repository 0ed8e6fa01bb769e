/*
 * Unit tests for the model classes, run without Robolectric. The bridges map finds crossings on a
 * board of indexed cells. The board judges a cell solved by value. The blocks map groups blocks by
 * type. A cells path steps forward and back and reverses. Blocks are built by calling the format
 * block's start, characters and end parse steps in that order.
 */
package com.valvodex.generic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvodex.generic.format.GenFormatBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

public class GenModelTest {

	private static GenFormatBlock block(String type, String cells) throws Exception {
		AttributesImpl attributes = new AttributesImpl();
		// The type attribute is given with an empty namespace URI and the CDATA type, the form a
		// SAX parser passes attributes in.
		attributes.addAttribute("", "type", "type", "CDATA", type);
		GenFormatBlock block = new GenFormatBlock();
		block.startParse(attributes);
		block.characters(cells.toCharArray(), 0, cells.length());
		block.endParse();
		return block;
	}

	@Test
	public void bridgesCrossOnlyInsideBothSpans() {
		GenModelBoard<Integer> board = new GenModelBoard<Integer>();
		// Cell n sits at row n / 5 and column n % 5, so 14 is row 2, column 4.
		for (int cell = 0; cell < 25; cell++) {
			board.setCellIndex(cell, cell / 5, cell % 5);
		}
		GenModelBridgesMap bridges = new GenModelBridgesMap();
		int horizontal = bridges.addBridge(14, 10, board);	// row 2, col 0 to 4
		int twin = bridges.addBridge(10, 14, board);		// the same islands again
		int vertical = bridges.addBridge(2, 22, board);		// col 2, row 0 to 4
		int top = bridges.addBridge(0, 2, board);			// row 0, ends where the vertical starts

		// The horizontal span on row 2 and the vertical span on column 2 meet at cell 12, inside
		// both, so they cross.
		assertEquals(new HashSet<Integer>(Arrays.asList(vertical)), bridges.getBridgeCrossings(horizontal));
		assertEquals(new HashSet<Integer>(Arrays.asList(vertical)), bridges.getBridgeCrossings(twin));
		assertEquals(new HashSet<Integer>(Arrays.asList(horizontal, twin)), bridges.getBridgeCrossings(vertical));
		// top ends on cell 2, where vertical starts, and meeting at an end is not a crossing.
		assertTrue(bridges.getBridgeCrossings(top).isEmpty());
		// Both bridges join 10 and 14, and the horizontal one reports start 10, so endpoints are
		// stored lower first and the lookup returns twin, the later one.
		assertEquals(twin, bridges.getBridgeIndex(10, 14));
		assertEquals(10, bridges.getBridgeStart(horizontal));
		// No bridge joins 0 and 22, which gives -1.
		assertEquals(-1, bridges.getBridgeIndex(0, 22));
	}

	@Test
	public void aCellIsSolvedByAnEqualValueThatIsAnotherObject() {
		GenModelBoard<Integer> board = new GenModelBoard<Integer>();
		// 1000 lies outside the Integer cache of -128 to 127, so the boxed value set next is a
		// separate object and the check must use equals.
		board.cellsSolutionArray.add(1000);
		board.cellsCurrentArray.add(null);

		board.setCellCurrent(0, 1000, false);
		assertTrue(board.getIsSolved());
	}

	@Test
	public void blocksAreKeptPerType() throws Exception {
		GenModelBlocksMap<GenFormatBlock> blocks = new GenModelBlocksMap<GenFormatBlock>();
		blocks.addBlock(block("row", "0 1 2"));
		blocks.addBlock(block("col", "0 5"));
		blocks.addBlock(block("row", "5 6 7 8"));

		// Blocks are indexed in insertion order, so the rows are 0 and 2 and the column is 1.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), blocks.getBlocksByType("row"));
		assertEquals(new HashSet<Integer>(Arrays.asList(1)), blocks.getBlocksByType("col"));
		assertTrue(blocks.getBlocksByType("box").isEmpty());
		// Clearing the returned set leaves the map's own set intact.
		blocks.getBlocksByType("row").clear();
		assertEquals(2, blocks.getBlocksByType("row").size());
		// longestBlock holds the most cells in any added block, here the four of block 2.
		assertEquals(4, blocks.longestBlock);
		assertEquals(Arrays.asList(5, 6, 7, 8), blocks.getBlockCellsByIndex(2));
		// An index past the last block gives null.
		assertEquals(null, blocks.getBlockByIndex(3));
	}

	@Test
	public void cellsPathStepsBothWaysAndReversesACopy() {
		// The null in the input is dropped, leaving the cells 5, 6 and 7.
		GenModelCellsPath path = GenModelCellsPath.create(1, new ArrayList<Integer>(Arrays.asList(5, 6, null, 7)));

		assertEquals(6, path.getNext(5));
		// Stepping past either end returns Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, path.getNext(7));
		assertEquals(6, path.getPrev(7));
		assertEquals(Integer.MIN_VALUE, path.getPrev(5));
		// reverse builds a new path, and the original keeps its order.
		assertEquals(Arrays.asList(7, 6, 5), path.reverse().getCells());
		assertEquals(Arrays.asList(5, 6, 7), path.getCells());
	}
}

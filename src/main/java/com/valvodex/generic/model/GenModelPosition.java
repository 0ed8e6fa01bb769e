package com.valvodex.generic.model;

/**
 * A row and column on the board. nullPosition marks a cell that has no position.
 */
public class GenModelPosition {

	public static final GenModelPosition nullPosition = new GenModelPosition(GenModelBoard.NULL_INDEX, GenModelBoard.NULL_INDEX);

	private final int row;
	private final int col;

	public GenModelPosition(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}
}

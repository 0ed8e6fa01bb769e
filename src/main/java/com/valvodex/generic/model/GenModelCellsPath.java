/*
 * An ordered, coloured list of cell indexes that can be extended or trimmed at both ends and
 * queried for neighbours. Instances come from create, which calls init. A plain constructor leaves
 * cells null, so every other method needs init first. concat and reverse build new paths from
 * copied lists and leave this one unchanged. Integer.MIN_VALUE is the "no cell" result of the
 * head, tail, neighbour and removal methods.
 */
package com.valvodex.generic.model;

import java.util.ArrayList;
import java.util.Collections;

public class GenModelCellsPath {

	private ArrayList<Integer> cells = null;
	private Integer color = 0;
	
	public static GenModelCellsPath create(Integer color) {
		GenModelCellsPath retVal = new GenModelCellsPath();
		retVal.init(color);
		return retVal;
	}
	
	public static GenModelCellsPath create(Integer color, ArrayList<Integer> cells) {
		GenModelCellsPath retVal = new GenModelCellsPath();
		retVal.init(color, cells);
		return retVal;
	}

	/**
	 * Joins a copy of this path with the other path's cells and keeps this color: [1,2] concat [3]
	 * gives [1,2,3].
	 */
	public GenModelCellsPath concat(GenModelCellsPath other)
    {
		GenModelCellsPath result = GenModelCellsPath.create(this.color, this.cells);
        result.cells.addAll( other.cells );        
        return result;
    }

    public ArrayList<Integer> getCells()
    {
        return cells;
    }
    
    public Integer getColor()
    {
        return color;
    }

    public int getCount()
    {
        return cells.size();
    }

    public int getHead()
    {
        return ((cells.size() > 0) ? cells.get(0) : Integer.MIN_VALUE);
    }

    public int getNext(int cell)
    {
        // The loop stops before the last element, which has no successor; it returns the successor
        // of the first occurrence.
        for (int i = 0; i < cells.size() - 1; i++)
        {
            // The Integer is unboxed for the comparison with an int, so this compares values, not
            // references.
            if (cells.get(i) == cell)
            {
                return cells.get(i + 1);
            }
        }
        return Integer.MIN_VALUE;
    }

    public int getPrev(int cell)
    {
        // The loop starts at 1 because the first element has no predecessor.
        for (int i = 1; i < cells.size(); i++)
        {
            if (cells.get(i) == cell)
            {
                return cells.get(i - 1);
            }
        }
        return Integer.MIN_VALUE;
    }

    public int getTail()
    {
        return ((cells.size() > 0) ? cells.get(cells.size() - 1) : Integer.MIN_VALUE);
    }

    public boolean init(Integer color)
    {
        this.color = color;
        this.cells = new ArrayList<Integer>();
        return true;
    }

    /**
     * Copies the caller's list and drops nulls, so [4,null,6] becomes [4,6] and later changes to
     * the argument do not affect this path.
     */
    public boolean init(Integer color, ArrayList<Integer> cells)
    {
        this.color = color;
        this.cells = new ArrayList<Integer>();
        for (int i = 0; i < cells.size(); i++)
        {
            Integer cell = cells.get(i);
            if (cell != null)
            {
                this.cells.add(cell);
            }
        }
        return true;
    }

    public void insertHeadCell(int cell)
    {
        // Inserting at index 0 shifts every existing element, so its cost grows with the path
        // length.
        cells.add(0, cell);
    }

    public void insertTailCell(int cell)
    {
        cells.add( cell );
    }

    /**
     * An empty path gives MIN_VALUE and is left as it is; otherwise the first cell is removed and
     * returned.
     */
    public int removeHeadCell()
    {
        if (cells.size() == 0)
        {
            return Integer.MIN_VALUE;
        }
        
        int result = getHead();
        cells.remove(0);
        return result;
    }

    /**
     * An empty path gives MIN_VALUE; otherwise the last cell is removed and returned.
     */
    public int removeTailCell()
    {
        if (cells.size() == 0)
        {
            return Integer.MIN_VALUE;
        }
        int result = getTail();
        cells.remove(cells.size() - 1);
        return result;
    }

    public GenModelCellsPath reverse()
    {
        // Reverses a copy, so this path keeps its order: [1,2,3] gives [3,2,1].
        GenModelCellsPath result = GenModelCellsPath.create ( this.color, this.cells );
        Collections.reverse( result.cells );
        return result;
    }
}

package com.valvodex.generic;

/**
 * Turns a puzzle's save into its progress. GenVolumesManager calls it for every saved puzzle;
 * GenericApplication declares it and the family's application fills it in.
 */
public interface IPuzzleProgressCalculator {
    /**
     * @param puzzleData the puzzle's data (one spzcaf:puzzle document)
     * @param puzzleSave the puzzle's save (a save document)
     * @return the progress from 0 to 1, where 1 means solved
     */
    float calculatePuzzleProgress(String puzzleData, String puzzleSave);
}

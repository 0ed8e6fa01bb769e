package com.valvodex.linkapix;

import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenXmlParser;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.linkapix.format.LapFormatData;
import com.valvodex.linkapix.format.LapFormatSave;
import com.valvodex.linkapix.model.LapModelBoard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * The picture-by-paths application: its built-in volume and its puzzle progress.
 */
public class LapApplication extends GenericApplication {

    // The volume shipped in assets
    private static final String BUILTIN_VOLUME_ID = "builtin";
    private static final String BUILTIN_VOLUME_PATH = "volumes/builtin.xml";

    @Override
    protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
        GenVolumesManager.getSharedManager().getFamily().registerBuiltinVolume(
                BUILTIN_VOLUME_ID, getString(R.string.LapBuiltinVolumeName), BUILTIN_VOLUME_PATH);
    }

    /**
     * The fraction of the board's cells on solved paths; 1 when the board is solved.
     */
    @Override
    public float calculatePuzzleProgress(String puzzleData, String puzzleSave) {
        try {
            LapFormatData data = new LapFormatData();
            GenXmlParser.parse(new ByteArrayInputStream(puzzleData.getBytes(StandardCharsets.UTF_8)), data);
            LapFormatSave save = new LapFormatSave();
            GenXmlParser.parse(new ByteArrayInputStream(puzzleSave.getBytes(StandardCharsets.UTF_8)), save);

            LapModelBoard board = new LapModelBoard();
            board.init(data, save);
            if (board.getIsSolved()) {
                return 1;
            }

            int solvedCount = 0;
            for (int i = 0; i < board.getCellsCount(); i++) {
                if (board.getIsCellSolved(i)) {
                    solvedCount++;
                }
            }
            return (board.getCellsCount() > 0) ? (float) solvedCount / board.getCellsCount() : 0;
        } catch (Exception e) {
            Log.e("Lap Application: progress calculation failed (%s)", e.getMessage());
            return 0;
        }
    }
}

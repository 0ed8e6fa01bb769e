/*
 * Drives the puzzle list screen of the library's first volume under Robolectric. It checks that
 * the grid mode survives reopening, that counters, progress bars and times are read from save
 * files, and that tapping a row makes that puzzle current before opening it. Each test starts from
 * openLibrary and reaches the list through openPuzzles. Saves are written with writeFile before
 * the library opens, so the list finds them. Child 0 of the list is not a puzzle, so rows 1 to 3
 * are the puzzles 3010001 to 3010003.
 */
package com.valvodex.generic;

import static com.valvodex.generic.GenVolumesListActivityTest.openLibrary;
import static com.valvodex.generic.GenVolumesListActivityTest.row;
import static com.valvodex.generic.GenVolumesListActivityTest.text;
import static com.valvodex.generic.GenVolumesListActivityTest.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GenPuzzlesListActivityTest {

    @Test
    public void gridModeChosenInTheListIsKeptForTheNextOpening() {
        Activity library = openLibrary();
        Activity puzzles = openPuzzles(library);
        assertFalse(showsGrid(puzzles));
        // The grid button is looked up among the list view's descendants, so it sits inside the
        // list rather than elsewhere on the screen.
        puzzles.findViewById(R.id.listview).findViewById(R.id.gridButton).performClick();
        assertTrue(showsGrid(puzzles));

        // Finishing and reopening from the same library proves the mode is stored beyond this
        // screen instance.
        puzzles.finish();
        assertTrue(showsGrid(openPuzzles(library)));
    }

    @Test
    public void countersProgressAndTimesComeFromTheSaves() throws Exception {
        // The first puzzle gets an unsolved save with three path rows of four cell pairs each, and
        // the second a solved save. The third has none, which yields one new, one saved and one
        // solved.
        writeFile("builtin/3010001/save.xml", "<save total=\"4\"><solution>" + STRIPES_3_OF_4_PATHS + "</solution></save>");
        writeFile("builtin/3010002/save.xml", "<save solved=\"true\" total=\"3725\"/>");
        Activity library = openLibrary();
        Activity puzzles = openPuzzles(library);
        View screen = puzzles.getWindow().getDecorView();
        assertEquals("1 new, 1 saved, 1 solved", text(screen, R.id.newCounterLabel) + " new, "
                + text(screen, R.id.savedCounterLabel) + " saved, " + text(screen, R.id.solvedCounterLabel) + " solved");
        ListView list = puzzles.findViewById(R.id.listview);
        // Progress is 75 for the partial save, 100 for the solved one and 0 for the puzzle without
        // a save.
        assertEquals(Arrays.asList(75, 100, 0), Arrays.asList(progress(list, 1), progress(list, 2), progress(list, 3)));
        // The solved save's total of 3725 seconds is 3600 + 120 + 5, shown as 01:02:05.
        assertEquals("01:02:05", text(list.getChildAt(2), R.id.timeLabel));

        // The setting is written with commit, and the label is then read on a newly opened list,
        // where the time is left blank.
        RuntimeEnvironment.getApplication().getSharedPreferences(GenSettingsActivity.FILE_ID, 0).edit()
                .putBoolean(GenSettingsActivity.SHOW_TIME, false).commit();
        puzzles.finish();
        list = openPuzzles(library).findViewById(R.id.listview);
        assertEquals("", text(list.getChildAt(2), R.id.timeLabel));
    }

    @Test
    public void tappingAPuzzleMakesItCurrentAndOpensIt() {
        Activity puzzles = openPuzzles(openLibrary());
        ListView list = puzzles.findViewById(R.id.listview);
        // Position 2 is the second puzzle, so 3010002 becomes current.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertEquals("3010002", GenVolumesManager.getSharedManager().getCurrentPuzzleId());
        assertTrue(AppHost.follow(puzzles) instanceof GenPuzzleActivity);
    }

    private static final String STRIPES_3_OF_4_PATHS = "<path color=\"1\" id=\"0\">0 0 1 0 2 0 3 0</path>"
            + "<path color=\"0\" id=\"1\">0 1 1 1 2 1 3 1</path><path color=\"1\" id=\"2\">0 2 1 2 2 2 3 2</path>";

    private static boolean showsGrid(Activity puzzles) {
        // Both conditions are needed: a screen showing the grid while the list is still visible
        // does not count as grid mode.
        return puzzles.findViewById(R.id.gridview).getVisibility() == View.VISIBLE
                && puzzles.findViewById(R.id.listview).getVisibility() == View.GONE;
    }

    private static int progress(ListView list, int row) {
        // Reads the bar of the given child row, so that row must be a laid-out child of the list.
        return ((ProgressBar) list.getChildAt(row).findViewById(R.id.progressBar)).getProgress();
    }

    // Taps the library's first volume, as the player opens its puzzles
    static Activity openPuzzles(Activity library) {
        // Position 1 is taken because position 0 of the library list holds the filter buttons
        // rather than a volume.
        row(library.findViewById(R.id.listview), 1).performClick();
        return AppHost.follow(library);
    }
}

/*
 * Exercises the library screen: hiding and unhiding by swipe and filter, solved counts and restart
 * from a row menu, sorting, double Back to exit, the Now Solving button, the volume info screen
 * and the tablet side panel. It also holds helpers that other tests in the package import.
 * openLibrary prepares preferences and follows the splash, and writeFile puts saves and
 * library.dat under the app's files directory before a screen reads them. Position 0 of the list
 * holds the filter buttons, so volume rows start at position 1.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class GenVolumesListActivityTest {
    private static final String BUILTIN = "Picture Paths Classics";
    /**
     * Catalog text for library.dat listing one extra volume, zephyr, with its name and price; in
     * the default order it comes after the built-in volume.
     */
    private static final String CATALOG_VOLUME = "volumes=zephyr\nzephyr.name=Zephyr Trails\nzephyr.price=$1.99\n";

    @Test
    public void swipeHidesTheVolumeAndTheHiddenFilterUnhidesIt() {
        RecyclerView list = openLibrary().findViewById(R.id.listview);
        // Swiping opens the row's menu, and hiding the only volume leaves the default view with no
        // titles.
        swipeOpen(list).findViewById(R.id.hideButton).performClick();
        AppHost.settle(300);
        assertEquals(Arrays.asList(), titles(list));
        // Only the built-in volume exists here, so the counts read one hidden, none visible and
        // one in all.
        assertEquals("Hidden (1) Visible (0) All (1)", text(list, R.id.filterHiddenButton) + " "
                + text(list, R.id.filterUnhiddenButton) + " " + text(list, R.id.filterAllButton));

        // The Hidden filter lists the hidden volume again, and unhiding it from that view drops
        // the hidden count to zero.
        list.findViewById(R.id.filterHiddenButton).performClick();
        AppHost.settle(300);
        assertEquals(Arrays.asList(BUILTIN), titles(list));
        swipeOpen(list).findViewById(R.id.unhideButton).performClick();
        AppHost.settle(300);
        assertEquals("Hidden (0)", text(list, R.id.filterHiddenButton));
    }

    @Test
    public void rowShowsSolvedCountAndItsMenuRestartClearsTheSaves() throws Exception {
        // One solved save for the first puzzle makes the row read 1 of 3 solved.
        File save = writeFile("builtin/3010001/save.xml", "<save solved=\"true\" total=\"65\"/>");
        Activity library = openLibrary();
        assertEquals("1 volume", text(library.getWindow().getDecorView(), R.id.counterLabel));
        RecyclerView list = library.findViewById(R.id.listview);
        assertEquals("1 of 3 solved", text(row(list, 1), R.id.countLabel));

        // The row's more button opens a menu whose first item is Restart. A confirming dialog
        // follows, and its positive button deletes the save and resets the count.
        row(list, 1).findViewById(R.id.moreButton).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        assertFalse(save.exists());
        assertEquals("0 of 3 solved", text(row(list, 1), R.id.countLabel));
    }

    @Test
    public void sortByNameDescendingReordersTheRowsAndChangesTheIcon() throws Exception {
        // With the catalog volume added, the default order shown by the oldest icon puts the
        // built-in volume first.
        writeFile("library.dat", CATALOG_VOLUME);
        Activity library = openLibrary();
        RecyclerView list = library.findViewById(R.id.listview);
        ImageButton sortButton = library.findViewById(R.id.sortButton);
        assertEquals(Arrays.asList(BUILTIN, "Zephyr Trails"), titles(list));
        assertTrue(showsIcon(sortButton, R.drawable.sorticon_oldest));

        sortButton.performClick();
        Activity sort = AppHost.follow(library);
        sort.findViewById(R.id.sortNameDescendingButton).performClick();
        // The sort screen's result is delivered by hand; name descending puts Zephyr Trails first
        // and switches the icon to the Z to A drawable.
        shadowOf(library).receiveResult(sort.getIntent(), shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        AppHost.settle(300);
        assertEquals(Arrays.asList("Zephyr Trails", BUILTIN), titles(list));
        assertTrue(showsIcon(sortButton, R.drawable.sorticon_za));
    }

    @Test
    public void backTwiceLeaves() {
        Activity library = openLibrary();
        // The first Back only shows a toast and keeps the screen; the second finishes it.
        library.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(library.isFinishing());
        library.onBackPressed();
        assertTrue(library.isFinishing());
    }

    @Test
    public void nowSolvingFollowsThePuzzlePlayedWhenTheLibraryComesBack() {
        // openLibrary runs first for its preference setup and splash. A separate library is then
        // built with a controller so its lifecycle can be stepped.
        openLibrary();
        ActivityController<GenVolumesListActivity> library = Robolectric.buildActivity(GenVolumesListActivity.class).setup();
        AppHost.settle(100);
        // At this point no view in the window carries the Now Solving text.
        assertTrue(nowSolving(library.get()).isEmpty());

        // Stopping the library, launching a puzzle screen and restarting the library makes the
        // first Now Solving view enabled.
        library.pause().stop();
        AppHost.launch(GenPuzzleActivity.class);
        library.restart().resume();
        AppHost.settle(100);
        assertTrue(nowSolving(library.get()).get(0).isEnabled());
    }

    /** The action bar's Now Solving buttons that show their title */
    private static ArrayList<View> nowSolving(Activity library) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches shown text, not content descriptions.
        library.getWindow().getDecorView().findViewsWithText(found, "Now Solving", View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void volumeInfoUnhidesAHiddenVolumeThenOpensIt() throws Exception {
        // Marking builtin hidden in library.dat makes the info screen offer Unhide first.
        writeFile("library.dat", "hidden=builtin\n");
        Activity library = openLibrary();
        row(library.findViewById(R.id.listview), 1).performClick();
        Activity info = AppHost.follow(library);
        TextView button = info.findViewById(R.id.buyButton);
        assertEquals("Unhide", button.getText().toString());
        // The same button changes from Unhide to Open, and a second click moves on to the puzzle
        // list.
        button.performClick();
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertTrue(AppHost.follow(info) instanceof GenPuzzlesListActivity);
    }

    @Test
    public void volumeInfoOfTheCurrentVolumeAsksBillingAgainWhileItIsPending() {
        openLibrary();
        // The current volume is marked pending before the info screen opens.
        GenVolumesManager.Volume current = GenVolumesManager.getSharedManager().getCurrentVolume();
        current.setIsPending(true);

        // Extras without a volume id: the screen shows the current volume
        AppHost.launch(GenVolumeInfoActivity.class, new Intent().putExtras(new Bundle()));
        // Opening the screen for the current volume has cleared the pending flag by the time
        // launch returns.
        assertFalse(current.getIsPending());
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void tabletShowsTheSelectedVolumeBesideTheLibrary() throws Exception {
        writeFile("library.dat", CATALOG_VOLUME);
        Activity library = openLibrary();
        View side = library.findViewById(R.id.fragment_side);
        // Before any tap, the side panel shows the built-in volume with its three puzzles new.
        assertEquals("3 new, " + BUILTIN, text(side, R.id.newCounterLabel) + " new, " + text(side, R.id.titleLabel));

        // Row 2 is the catalog volume, whose title and price then fill the panel.
        row(library.findViewById(R.id.listview), 2).performClick();
        AppHost.settle(300);
        assertEquals("Zephyr Trails $1.99", text(side, R.id.titleLabel) + " " + text(side, R.id.buyButton));
    }

    /** Opens the library as a returning player: the app is launched and its splash followed */
    static Activity openLibrary() {
        // Setting AppWasRun makes the launch a returning one; GenericApplicationTest launches
        // without it and gets the welcome dialog. The backup suggest time is set to
        // Long.MAX_VALUE, the largest long, beyond any clock reading.
        RuntimeEnvironment.getApplication().getSharedPreferences("Picture-Paths", 0).edit().putBoolean("AppWasRun", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("CloudBackup", 0).edit()
                .putLong("Auto backup suggest time", Long.MAX_VALUE).commit();
        return AppHost.follow(AppHost.launch(GenSplashActivity.class));
    }

    static File writeFile(String path, String text) throws Exception {
        // Paths are relative to the app's files directory, and mkdirs creates missing folders such
        // as builtin/3010001.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        // Files.write with no options creates the file or truncates an existing one, so a test can
        // overwrite an earlier save.
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    static String text(View view, int id) {
        // Fails with a NullPointerException if the id is missing under view, or a
        // ClassCastException if that view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this only works for rows on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags the first volume row to the left, as a finger would, and checks that it opened */
    private static View swipeOpen(RecyclerView list) {
        View row = row(list, 1);
        // The drag starts 10 pixels in from the list's right edge, at the row's vertical middle.
        float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        // Step 0 is the down event, step 5 the up, and steps 1 to 4 are moves. Each step is 20 ms
        // later and 60 pixels further left, so the finger travels 300 pixels in 100 ms.
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, action, x - step * 60, y, 0));
        }
        AppHost.settle(300);
        // The row view must be a SwipeMenuLayout, and it must be open once the motion settles.
        assertTrue(((SwipeMenuLayout) row).isOpen());
        return row;
    }

    private static ArrayList<String> titles(RecyclerView list) {
        ArrayList<String> titles = new ArrayList<>();
        // Starts at 1 to skip the filter header at position 0.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i), R.id.titleLabel));
        }
        return titles;
    }

    private static boolean showsIcon(ImageButton button, int drawable) {
        // sameAs compares size, config and pixels, so the decoded resource must match the button's
        // bitmap exactly.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(button.getResources(), drawable));
    }
}

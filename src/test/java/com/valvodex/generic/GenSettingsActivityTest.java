/*
 * Checks the settings screens reached from the library. The help button loads the rules page. The
 * Show time switch is stored only when Done is chosen and is discarded on Back. The weekly auto
 * backup choice is stored and reported back to the backup screen. Screens are reached through
 * AppHost.follow after a button click, and results are handed back by hand with receiveResult.
 */
package com.valvodex.generic;

import static com.valvodex.generic.GenVolumesListActivityTest.openLibrary;
import static com.valvodex.generic.GenVolumesListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(AppTestRunner.class)
public class GenSettingsActivityTest {

    @Test
    public void helpButtonShowsTheRules() {
        Activity library = openLibrary();
        library.findViewById(R.id.helpButton).performClick();
        WebView rules = AppHost.follow(library).findViewById(R.id.helpWebView);
        // The page is an asset loaded by file URL, read here from the shadow's last loaded URL.
        assertEquals("file:///android_asset/help/rules.html", shadowOf(rules).getLastLoadedUrl());
    }

    @Test
    public void toggleIsSavedOnDoneAndDroppedOnBack() {
        Activity library = openLibrary();
        library.findViewById(R.id.settingsButton).performClick();
        Activity settings = AppHost.follow(library);
        // Show time starts on, so this click turns it off; Back then drops the change, leaving
        // getShowTime true.
        showTimeSwitch(settings).performClick();
        settings.onBackPressed();
        assertTrue(GenSettingsActivity.getShowTime());

        library.findViewById(R.id.settingsButton).performClick();
        settings = AppHost.follow(library);
        // The reopened switch still reads on, so Back discarded the change rather than storing it.
        assertTrue(showTimeSwitch(settings).isChecked());
        showTimeSwitch(settings).performClick();
        // Done commits the second toggle, so the stored value turns false.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.button_done));
        assertFalse(GenSettingsActivity.getShowTime());
    }

    @Test
    public void autoBackupIntervalScreenStoresTheChoice() {
        Activity backup = AppHost.launch(GenSettingsBackupActivity.class);
        backup.findViewById(R.id.autoBackupButton).performClick();
        GenSettingsAutoBackupActivity interval = (GenSettingsAutoBackupActivity) AppHost.follow(backup);
        interval.findViewById(R.id.intervalWeeklyButton).performClick();
        // Going up ends the screen and stores the choice; 604800 is seven days of 86400 seconds.
        interval.onUpPressed(null);
        assertEquals(604800L, GenCloudBackupManager.getSharedManager().getAutoBackupInterval());
        // Robolectric does not pass an activity result back by itself, so it is delivered here,
        // after which the button label reads Weekly.
        shadowOf(backup).receiveResult(interval.getIntent(), shadowOf(interval).getResultCode(), shadowOf(interval).getResultIntent());
        assertEquals("Automatic Backup: Weekly", text(backup.getWindow().getDecorView(), R.id.autoBackupButton));
    }

    // The rows are Show errors, Show time, ...
    private static CompoundButton showTimeSwitch(Activity settings) {
        // The switch is searched only inside child 1, so reordering the rows would point this
        // helper at another setting.
        return ((ListView) settings.findViewById(R.id.listview)).getChildAt(1).findViewById(R.id.enabledSwitch);
    }
}

/*
 * Checks app-wide behaviour from a launch with no preferences set: the first built-in puzzle
 * becomes current, and a welcome dialog leads to settings. The rating prompt shown on opening a
 * puzzle list stores its answer and date in preferences. It does not return at thirty days but
 * does after ninety-one. The rating test seeds the preference file directly and uses daysAgo to
 * move the last prompt date.
 */
package com.valvodex.generic;

import static com.valvodex.generic.GenPuzzlesListActivityTest.openPuzzles;
import static com.valvodex.generic.GenVolumesListActivityTest.openLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class GenericApplicationTest {

    @Test
    public void firstLaunchMakesTheFirstPuzzleCurrentAndWelcomesWithOpenSettings() {
        // Unlike openLibrary, this sets no AppWasRun flag, so the launch is a first one.
        Activity library = AppHost.follow(AppHost.launch(GenSplashActivity.class));
        assertEquals("builtin", GenVolumesManager.getSharedManager().getCurrentVolumeId());
        assertEquals("3010001", GenVolumesManager.getSharedManager().getCurrentPuzzleId());

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Picture Paths!", shadowOf(welcome).getTitle().toString());
        // The positive button leads to the settings screen once the dialog's action settles.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertTrue(AppHost.follow(library) instanceof GenSettingsActivity);
    }

    @Test
    public void rateAlertOnAPuzzleListStoresTheAnswerAndAsksAgainAfterNinetyDays() {
        SharedPreferences rating = RuntimeEnvironment.getApplication().getSharedPreferences("com.valvodex.linkapix", 0);
        // Ten events and a last prompt 16 days back are enough for the prompt to appear.
        rating.edit().putInt("appiraterSigEventCount", 10).putLong("cpAppiraterLastPromptDate", daysAgo(16)).commit();
        Activity library = openLibrary();
        AlertDialog alert = promptOnPuzzleList(library);
        assertEquals("Rate Picture Paths", shadowOf(alert).getTitle().toString());
        // The negative button marks the prompt as answered and sets its date to now.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(100);
        assertTrue(rating.getBoolean("cpAppiraterAlreadyPrompt", false));
        assertTrue(rating.getLong("cpAppiraterLastPromptDate", 0) > daysAgo(1));

        rating.edit().putLong("cpAppiraterLastPromptDate", daysAgo(30)).commit();
        // At 30 days no new dialog is created, so the latest one is still the first alert.
        assertSame(alert, promptOnPuzzleList(library));
        // At 91 days a new dialog appears, and its positive answer again stamps the current time.
        rating.edit().putLong("cpAppiraterLastPromptDate", daysAgo(91)).commit();
        AlertDialog again = promptOnPuzzleList(library);
        assertNotSame(alert, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertTrue(rating.getLong("cpAppiraterLastPromptDate", 0) > daysAgo(1));
    }

    // The app allows the prompt, then the player opens a puzzle list
    private static AlertDialog promptOnPuzzleList(Activity library) {
        GenericApplication.setCanPromptForRating(true);
        openPuzzles(library);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static long daysAgo(int days) {
        // 24L makes the product a long; in int, 91 days is 7862400000 milliseconds and would
        // overflow.
        return System.currentTimeMillis() - days * 24L * 3600 * 1000;
    }
}

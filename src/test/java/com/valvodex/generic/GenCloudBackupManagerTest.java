/*
 * Drives the app's cloud backup and restore end to end under Robolectric, with DriveStandIn
 * running for each test unless the test stops it. Each test goes through the Settings, backup,
 * restore and auto-backup screens, or calls GenCloudBackupManager's shared instance directly, then
 * checks alerts, files and preferences. The private helpers connect these steps: launchApp enters
 * through the splash screen, clickRow and backupNowButton find the views a user would tap,
 * settleUntil runs the app until its background Drive work reports done, and alertMessage reads
 * the dialog left showing. Drive calls finish asynchronously, so every test launches, acts,
 * settles and only then asserts.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;
import com.valvodex.host.DriveStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Backup and restore through the screens and the Drive stand-in (the manifest's "Drive Server").
 */
@RunWith(AppTestRunner.class)
public class GenCloudBackupManagerTest {

    private Context context;

    /**
     * Runs before every test, so each one starts with Drive reachable; the test without Drive
     * stops it itself.
     */
    @Before
    public void startDrive() throws Exception {
        DriveStandIn.start(18642);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after each test, including the one that already stopped Drive.
     */
    @After
    public void stopDrive() {
        DriveStandIn.stop();
    }

    @Test
    public void settingsBackupMakesABackupThatRestoreListsWithDeviceNameAndSize() {
        // The restore row's detail must begin with this device name, so it is set before the
        // backup is made.
        Settings.Global.putString(context.getContentResolver(), "device_name", "Kitchen tablet");
        GenSettingsActivity settings = AppHost.launch(GenSettingsActivity.class);

        // The row starts the backup screen as a new activity, and AppHost.follow returns that live
        // screen.
        clickRow(settings, GenSettingsActivity.PUZZLE_BACKUP);
        GenSettingsBackupActivity backup = (GenSettingsBackupActivity) AppHost.follow(settings);
        backupNowButton(backup).performClick();
        // Backup runs in the background, and the wait dialog closing marks its end, whether it
        // succeeded or failed.
        settleUntil(() -> !backup.isShowingWaitDialog());
        assertEquals(context.getString(R.string.GenBackupSuccessAlertMessage), alertMessage());
        // The label no longer reads "never", which shows the backup time was recorded and
        // displayed.
        assertNotEquals(context.getString(R.string.GenLayoutLastBackupNever), ((TextView) backup.findViewById(R.id.lastBackupLabel)).getText().toString());

        clickRow(settings, GenSettingsActivity.PUZZLE_RESTORE);
        GenSettingsRestoreActivity restore = (GenSettingsRestoreActivity) AppHost.follow(settings);
        settleUntil(() -> !restore.isShowingWaitDialog());
        String detail = ((TextView) restoreRow(restore).findViewById(android.R.id.text2)).getText().toString();
        // Accepts, for example, "Kitchen tablet, 1.5 KB": the device name, then a size in bytes or
        // kilobytes written with whatever digits, dots or commas the locale uses.
        assertTrue(detail, detail.matches("Kitchen tablet, [0-9.,]+ (B|KB)"));
    }

    @Test
    public void restoreReplacesTheSavesAndLibraryStateWithTheBackupsAndTheListShowsIt() throws Exception {
        // This solved save with total 75 is state the backup captures and the restore must bring
        // back.
        File save = new File(context.getFilesDir(), "builtin/3010001/save.xml");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "<save solved=\"true\" total=\"75\"><solution/></save>".getBytes(StandardCharsets.UTF_8));
        SharedPreferences puzzleSettings = context.getSharedPreferences(GenSettingsActivity.FILE_ID, Context.MODE_PRIVATE);
        // SHOW_TIME is false at backup time and true afterwards, so only a restore can return it
        // to false.
        puzzleSettings.edit().putBoolean(GenSettingsActivity.SHOW_TIME, false).commit();
        launchApp();
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        family.setSortKey("name");
        GenCloudBackupManager.getSharedManager().backup();
        // A nonzero last backup time is the only sign this test waits on that the backup finished.
        settleUntil(() -> GenCloudBackupManager.getSharedManager().getLastBackupTime() != 0);

        // Each piece of backed-up state now changes: the saved puzzle is cleared, a save the
        // backup lacks is added, the builtin volume is hidden and SHOW_TIME is flipped.
        family.getVolumeWithId("builtin").getPuzzleAtIndex(0).clear();
        File laterSave = new File(context.getFilesDir(), "builtin/3010002/save.xml");
        laterSave.getParentFile().mkdirs();
        Files.write(laterSave.toPath(), "<save solved=\"false\" total=\"9\"><solution/></save>".getBytes(StandardCharsets.UTF_8));
        family.hideVolume("builtin");
        puzzleSettings.edit().putBoolean(GenSettingsActivity.SHOW_TIME, true).commit();
        Intent intent = new Intent(context, GenPuzzlesListActivity.class).putExtra(GenPuzzlesListFragment.SELECTED_VOLUME_ID, "builtin");
        // The list is opened now and kept open, so a later assertion shows that it updates after
        // the restore without being reopened.
        Activity puzzles = AppHost.launch(GenPuzzlesListActivity.class, intent);
        // Zero solved confirms the clear took effect before the restore.
        assertEquals("0", ((TextView) puzzles.findViewById(R.id.solvedCounterLabel)).getText().toString());

        GenSettingsRestoreActivity restore = AppHost.launch(GenSettingsRestoreActivity.class);
        settleUntil(() -> !restore.isShowingWaitDialog());
        ((ListView) restore.findViewById(R.id.listview)).performItemClick(restoreRow(restore), 0, 0);
        // Tapping the row asks for confirmation, and the positive button starts the restore.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short settle first lets the restore show its wait dialog, so settleUntil does not see
        // the dialog closed before it has opened.
        AppHost.settle(100);
        settleUntil(() -> !restore.isShowingWaitDialog());

        assertEquals(context.getString(R.string.GenRestoreSuccessAlertMessage), alertMessage());
        // The backed-up save is back and the later save is gone, so restore replaces the files
        // rather than merging them.
        assertTrue(save.isFile());
        assertFalse(laterSave.isFile());
        assertFalse(family.getVolumeWithId("builtin").getIsHidden());
        // The list opened before the restore now counts the restored solved puzzle.
        assertEquals("1", ((TextView) puzzles.findViewById(R.id.solvedCounterLabel)).getText().toString());
        assertFalse(GenSettingsActivity.getShowTime());
    }

    @Test
    public void backupAndRestoreAreRefusedWhileAPuzzleIsOpen() {
        launchApp();
        // An open puzzle screen is what blocks backup and restore; the finally block ends it even
        // when an assertion fails.
        ActivityController<GenPuzzleActivity> puzzle = Robolectric.buildActivity(GenPuzzleActivity.class).setup();
        try {
            GenSettingsActivity settings = AppHost.launch(GenSettingsActivity.class);
            for (String row : new String[] { GenSettingsActivity.PUZZLE_BACKUP, GenSettingsActivity.PUZZLE_RESTORE }) {
                clickRow(settings, row);
                assertEquals(context.getString(R.string.GenBackupRestoreDisabledMessage), alertMessage());
                // No activity was started, so the refusal takes the place of opening the backup or
                // restore screen.
                assertNull(shadowOf(settings).getNextStartedActivity());
                // Dismissing the alert lets alertMessage read the next row's alert rather than
                // this one.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
            // Opened directly, the backup screen still refuses at its button and shows no wait
            // dialog, because no backup starts.
            GenSettingsBackupActivity backup = AppHost.launch(GenSettingsBackupActivity.class);
            backupNowButton(backup).performClick();
            assertEquals(context.getString(R.string.GenBackupRestoreDisabledMessage), alertMessage());
            assertFalse(backup.isShowingWaitDialog());
        } finally {
            puzzle.pause().stop().destroy();
        }
    }

    @Test
    public void timedActionBacksUpOnceTheIntervalHasPassedAndNotWhenOff() {
        GenCloudBackupManager manager = GenCloudBackupManager.getSharedManager();
        // With no backup made yet, launching the app performs the timed backup for this interval.
        manager.setAutoBackupInterval(86400L);
        launchApp();
        settleUntil(() -> manager.getLastBackupTime() != 0);
        assertNotEquals(0, manager.getLastBackupTime());

        // The Off button turns the interval off through the auto-backup screen, as a user would.
        AppHost.launch(GenSettingsAutoBackupActivity.class).findViewById(R.id.intervalOffButton).performClick();
        // A last backup time of 1 is long past, so only the interval being off explains why no
        // backup follows.
        context.getSharedPreferences("CloudBackup", Context.MODE_PRIVATE).edit().putLong("Last backup time", 1).commit();
        manager.performTimedActions();
        AppHost.settle(5000);
        // Still 1 after five seconds of settling, so performTimedActions made no backup while auto
        // backup is off.
        assertEquals(1, manager.getLastBackupTime());
    }

    @Test
    public void laterLaunchSuggestsAutoBackupAndOpensTheIntervalScreen() {
        // AppWasRun marks this launch as a later one, which the test name ties to the suggestion.
        context.getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE).edit().putBoolean("AppWasRun", true).commit();
        // A suggest time of 1 is already past, so the suggestion is due at launch; the server
        // tests set Long.MAX_VALUE to keep it away.
        GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(1);
        GenVolumesListActivity volumes = launchApp();

        assertEquals(context.getString(R.string.GenAutoBackupAlertMessage), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        // Accepting the suggestion makes the volumes list start the auto-backup interval screen.
        assertEquals(GenSettingsAutoBackupActivity.class.getName(), shadowOf(volumes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutDriveBackupAndTheRestoreListShowTheirFailureAlerts() {
        // Drive is stopped before any call, so both the backup and the restore list fail.
        DriveStandIn.stop();
        GenSettingsBackupActivity backup = AppHost.launch(GenSettingsBackupActivity.class);
        backupNowButton(backup).performClick();
        settleUntil(() -> !backup.isShowingWaitDialog());
        assertEquals(context.getString(R.string.GenBackupFailureAlertMessage), alertMessage());
        // A failed backup records no time.
        assertEquals(0, GenCloudBackupManager.getSharedManager().getLastBackupTime());

        GenSettingsRestoreActivity restore = AppHost.launch(GenSettingsRestoreActivity.class);
        settleUntil(() -> !restore.isShowingWaitDialog());
        assertEquals(context.getString(R.string.GenRestoreListFailureAlertMessage), alertMessage());
    }

    /** Starts the app as its launcher icon does: the splash screen, then the volumes list */
    private static GenVolumesListActivity launchApp() {
        return (GenVolumesListActivity) AppHost.follow(AppHost.launch(GenSplashActivity.class));
    }

    /** Lets the app run until the condition holds: the first Drive call of a run can take seconds */
    private static void settleUntil(BooleanSupplier condition) {
        // The loop runs at most 100 rounds of 500 ms, about 50 seconds of app time, and checks the
        // condition before each round. It ends without an error on timeout and leaves the caller's
        // assertions to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.settle(500);
        }
    }

    /** Clicks the Settings row with the given id, as a tap on it does */
    private static void clickRow(GenSettingsActivity settings, String id) {
        ListView list = settings.findViewById(R.id.listview);
        // Every row whose id matches is clicked. The view comes from the adapter rather than from
        // the list, so the row need not be laid out in it.
        for (int i = 0; i < settings.settingsAdapter.getCount(); i++) {
            if (id.equals(((GenSettingsActivity.SettingsObject) settings.settingsAdapter.getItem(i)).id)) {
                settings.settingsAdapter.getView(i, null, list).performClick();
            }
        }
    }

    /** The backup screen's Back Up Now button (the one after the last backup label) */
    private static View backupNowButton(GenSettingsBackupActivity backup) {
        // Child 1 of the label's parent is used, so this relies on the button directly following
        // the label in that layout.
        return ((ViewGroup) backup.findViewById(R.id.lastBackupLabel).getParent()).getChildAt(1);
    }

    /** The newest backup's row of the restore list */
    private static View restoreRow(GenSettingsRestoreActivity restore) {
        // Position 0 is taken as the newest backup, in the order the adapter keeps.
        return restore.backupsAdapter.getView(0, null, restore.findViewById(R.id.listview));
    }

    /** The message of the alert showing, or null */
    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as no alert, so a test can tell a new alert from one
        // already closed.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : null;
    }
}

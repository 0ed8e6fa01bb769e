/*
 * Tests the puzzle screen under Robolectric: opening the first built-in puzzle from its list, the
 * actions screen's solve, restart, check, assistant, info, settings and help, undo and redo, and
 * the now-solving entry. Most tests open the puzzle through openPuzzle, which loads the library if
 * needed, clicks the list's row at position 1 and builds the activity that click started. They
 * then act through chooseAction, which passes the actions screen's result back to the puzzle by
 * hand, and confirm, which checks a dialog's message before accepting it. The tests see what the
 * puzzle wrote through the playing puzzle's save, and each step settles the looper so the engine
 * can answer.
 */
package com.valvodex.generic;

import static com.valvodex.generic.GenVolumesListActivityTest.text;
import static com.valvodex.generic.GenVolumesListActivityTest.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class GenPuzzleActivityTest {

	@Test
	public void opensTheCurrentPuzzleFromTheListWithUndoAndRedoFromTheEngine() {
		GenPuzzleActivity puzzle = openCurrentPuzzle();

		// Opening the puzzle makes 3010001 the playing puzzle. With no moves yet the board is
		// cleared, neither undo nor redo is enabled and no save is read back.
		assertEquals("3010001", GenVolumesManager.getSharedManager().getPlayingPuzzleId());
		assertTrue(puzzle.isPuzzleCleared);
		assertFalse(isEnabled(puzzle, R.id.barbutton_undo));
		assertFalse(isEnabled(puzzle, R.id.barbutton_redo));
		assertNull(GenVolumesManager.getSharedManager().getPlayingPuzzle().getSave());
	}

	@Test
	public void solveWarnsThenSolvesAndTheSaveKeepsItSolvedOnReturnInTheListAndReopened() throws Exception {
		ActivityController<GenPuzzleActivity> controller = openPuzzle();
		GenPuzzleActivity puzzle = controller.get();

		// Solving asks first, and confirm checks the warning text before accepting it.
		chooseAction(puzzle, "solve");
		confirm(R.string.GenSolvePuzzleWarningAlertMessage);
		assertTrue(puzzle.isPuzzleSolved);
		assertFalse(isEnabled(puzzle, R.id.barbutton_undo));
		assertFalse(isEnabled(puzzle, R.id.barbutton_redo));

		// Actions > Close: the puzzle screen stops under the actions screen, then resumes
		puzzle.onOptionsItemSelected(new RoboMenuItem(R.id.barbutton_actions));
		GenericActivity actions = (GenericActivity) AppHost.follow(puzzle);
		// The controller's pause and stop mirror the puzzle screen going under the actions screen;
		// restart and resume bring it back.
		controller.pause().stop();
		actions.onUpPressed(null);
		controller.restart().resume();
		AppHost.settle(500);
		assertTrue(puzzle.isPuzzleSolved);

		// A tap on the solved board leaves the puzzle screen and returns to its list.
		tapBoard(puzzle);
		assertTrue(puzzle.isFinishing());
		Activity list = AppHost.follow(puzzle);
		assertEquals("1", text(list.getWindow().getDecorView(), R.id.solvedCounterLabel));
		ListView puzzles = list.findViewById(R.id.listview);
		// The row shows the saved total as seconds in the form 00:00:SS; for example, a total of 7
		// shows as 00:00:07.
		assertEquals(String.format("00:00:%02d", savedTotal()), text(puzzles.getChildAt(1), R.id.timeLabel));

		// Position 1 is the same row that openPuzzle clicks.
		puzzles.performItemClick(puzzles.getChildAt(1), 1, 0);
		GenPuzzleActivity reopened = (GenPuzzleActivity) AppHost.follow(list);
		assertTrue(reopened.isPuzzleSolved);
		chooseAction(reopened, "assistant");
		assertEquals(puzzle.getString(R.string.GenAssistantAlertNoMoveMessage), shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void restartWarnsThenClearsTheBoardAndItsSavedPathsWhichUndoBringsBack() throws Exception {
		// The path text must come back into the save exactly as written after undo.
		String paths = "<path color=\"1\" id=\"0\">0 0 1 0 2 0 3 0</path>";
		// Written before the puzzle opens, so the board loads with this path and is not cleared.
		writeFile("builtin/3010001/save.xml", "<save total=\"4\"><solution>" + paths + "</solution></save>");
		GenPuzzleActivity puzzle = openCurrentPuzzle();
		assertFalse(puzzle.isPuzzleCleared);

		chooseAction(puzzle, "restart");
		confirm(R.string.GenRestartPuzzleWarningAlertMessage);
		assertFalse(puzzle.isPuzzleSolved);
		assertTrue(puzzle.isPuzzleCleared);
		// Restart also rewrites the save without any path.
		assertFalse(save().contains("<path"));

		pressMenu(puzzle, R.id.barbutton_undo);
		assertFalse(puzzle.isPuzzleCleared);
		assertTrue(save().contains(paths));

		// Redo restarts the puzzle again, so on leaving, the board stays cleared while the puzzle
		// still counts as saved and its total stays at least 4.
		pressMenu(puzzle, R.id.barbutton_redo);
		puzzle.onUpPressed(null); // Back
		Activity list = AppHost.follow(puzzle);
		assertEquals("1", text(list.getWindow().getDecorView(), R.id.savedCounterLabel));
		assertFalse(save().contains("<path"));
		assertTrue(savedTotal() >= 4);
	}

	@Test
	public void checkShowsTheErrorsAndTheAssistantAHintOrNoMoveOnceSolved() {
		GenPuzzleActivity puzzle = openCurrentPuzzle();

		chooseAction(puzzle, "check");
		// The check message is formatted with 0, the count expected on a fresh board.
		assertEquals(puzzle.getString(R.string.AllCheckPuzzleAlertMessage, 0), shadowOf(latestAlert()).getMessage());

		chooseAction(puzzle, "assistant");
		AlertDialog hint = latestAlert();
		assertEquals(puzzle.getString(R.string.GenAssistantAlertTitle), shadowOf(hint).getTitle());
		// The hint dialog's third vertical button is enabled while the puzzle is unsolved.
		assertTrue(hint.findViewById(R.id.verticalButton3).isEnabled());

		chooseAction(puzzle, "solve");
		confirm(R.string.GenSolvePuzzleWarningAlertMessage);
		chooseAction(puzzle, "assistant");
		// After solving, the assistant reports that no move is left.
		assertEquals(puzzle.getString(R.string.GenAssistantAlertNoMoveMessage), shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void infoShowsThePuzzleAndCopiesItToTheClipboard() {
		GenPuzzleActivity puzzle = openCurrentPuzzle();

		chooseAction(puzzle, "info");
		AlertDialog info = latestAlert();
		// The expected info text, line by line, as the dialog shows it and the clipboard receives
		// it.
		String text = "Classic Picture Paths\nSize: 4x4\nID: 3010001\nDifficulty: Very easy\nTitle: Stripes";
		assertEquals(text, shadowOf(info).getMessage());

		// The positive button copies the message to the clipboard.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(100);
		ClipboardManager clipboard = (ClipboardManager) puzzle.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void settingsDoneReturnsAResultAndThePuzzleReloadsItsPreferences() {
		// The library is loaded through the splash screen before PreferencesPuzzle is launched on
		// its own.
		AppHost.follow(AppHost.launch(GenSplashActivity.class));
		PreferencesPuzzle puzzle = AppHost.launch(PreferencesPuzzle.class);

		chooseAction(puzzle, "settings");
		Activity settings = AppHost.follow(puzzle);
		ListView rows = settings.findViewById(R.id.listview);
		rows.getChildAt(1).findViewById(R.id.enabledSwitch).performClick(); // Show Time off
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.button_done));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// The engine is told too (nativeSettingsChanged), which the stand-in engine does not show
		shadowOf(puzzle).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		// true comes from the first load and false from the reload after the result, because the
		// switch turned Show Time off.
		assertEquals(Arrays.asList(true, false), puzzle.shownTimes);
	}

	@Test
	public void helpOpensTheRulesWhichTheFirstPuzzleOffersOnce() {
		GenPuzzleActivity puzzle = openCurrentPuzzle();
		// The first puzzle opened shows the welcome alert, and its positive button opens the
		// rules.
		confirm(R.string.GenWelcomeAlertMessage);
		assertRulesOpen(AppHost.follow(puzzle));

		chooseAction(puzzle, "help");
		assertRulesOpen(AppHost.follow(puzzle));

		// The alert showing after help is kept, to compare against once the puzzle opens again.
		AlertDialog tip = latestAlert();
		openCurrentPuzzle();
		// Reopening shows no new alert, so the rules are offered only once.
		assertEquals(tip, latestAlert());
	}

	@Test
	public void aPuzzleLeftWithinASecondOfItsFirstOpeningShowsNoRulesTip() {
		AppHost.follow(AppHost.launch(GenSplashActivity.class));
		AlertDialog before = latestAlert();
		// openPuzzle(0) leaves no settle time between opening and Back.
		GenPuzzleActivity puzzle = openPuzzle(0).get();
		puzzle.onUpPressed(null); // Back

		// 1.5 seconds passes the one-second mark, yet no new alert appears.
		AppHost.settle(1500);
		assertEquals(before, latestAlert());
	}

	// Single pane starts the puzzle through a TaskStackBuilder, whose start Robolectric does not
	// record on this SDK: the two-pane library (sw600dp) starts it directly
	@Test
	@Config(qualifiers = "sw600dp")
	public void nowSolvingReopensThePlayingPuzzleAndAMissingOneFinishesWithItsReason() {
		// The current and playing puzzles differ, so now solving must pick the playing one,
		// 3010001.
		library().edit().putString("currentVolumeId", "builtin").putString("currentPuzzleId", "3010002")
				.putString("playingVolumeId", "builtin").putString("playingPuzzleId", "3010001").commit();
		Activity volumes = AppHost.follow(AppHost.launch(GenSplashActivity.class));

		volumes.onOptionsItemSelected(new RoboMenuItem(R.id.actionbutton_nowsolving));
		assertTrue(AppHost.follow(volumes) instanceof GenPuzzleActivity);
		// Now solving also makes the playing puzzle the current one.
		assertEquals("3010001", GenVolumesManager.getSharedManager().getCurrentPuzzleId());

		// An id with no puzzle behind it, so the next open has nothing to show.
		library().edit().putString("playingPuzzleId", "3019999").commit();
		volumes.onOptionsItemSelected(new RoboMenuItem(R.id.actionbutton_nowsolving));
		// Android runs no onResume after a finish() in onCreate: the screen is only created
		Intent intent = shadowOf(volumes).getNextStartedActivity();
		Activity missing = Robolectric.buildActivity(GenPuzzleActivity.class, intent).create().get();
		assertTrue(missing.isFinishing());
		// The reason for the finish is read from the log lines under the family name tag.
		List<String> logged = ShadowLog.getLogsForTag(GenAppUtils.getFamilyName()).stream().map(log -> log.msg).collect(Collectors.toList());
		assertTrue(logged.containsAll(Arrays.asList("Error! playing puzzle object is null", "Puzzle info: current puzzle is null",
				"PuzzleId info: current 3019999, playing 3019999")));
	}

	private static GenPuzzleActivity openCurrentPuzzle() {
		return openPuzzle().get();
	}

	private static ActivityController<GenPuzzleActivity> openPuzzle() {
		return openPuzzle(1500);
	}

	/**
	 * Lets the app make its first built-in puzzle current, then opens it from the puzzle list,
	 * keeping its lifecycle at hand, and lets the app run for the given milliseconds
	 */
	private static ActivityController<GenPuzzleActivity> openPuzzle(long settleMillis) {
		// The splash screen runs only while no volume is current, so later calls reuse the loaded
		// library.
		if (GenVolumesManager.getSharedManager().getCurrentVolume() == null) {
			AppHost.follow(AppHost.launch(GenSplashActivity.class));
		}
		GenPuzzlesListActivity list = AppHost.launch(GenPuzzlesListActivity.class);
		ListView puzzles = list.findViewById(R.id.listview);
		// Clicks position 1, then builds the puzzle from the intent the list started; setup runs
		// create, start and resume.
		puzzles.performItemClick(puzzles.getChildAt(1), 1, 0);
		ActivityController<GenPuzzleActivity> puzzle = Robolectric.buildActivity(GenPuzzleActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		AppHost.settle(settleMillis);
		return puzzle;
	}

	/** The playing (first built-in) puzzle's save, as the engine wrote it, read as the app reads it */
	private static String save() {
		return GenVolumesManager.getSharedManager().getPlayingPuzzle().getSave();
	}

	private static int savedTotal() {
		// Keeps only the digits of the total attribute; for example, total="4" gives 4. The (?s)
		// flag lets .* span line breaks, and a save without a total makes parseInt throw.
		return Integer.parseInt(save().replaceAll("(?s).*total=\"(\\d+)\".*", "$1"));
	}

	/** Actions, then the button with the given key: its result goes back to the puzzle screen */
	private static void chooseAction(GenPuzzleActivity puzzle, String key) {
		puzzle.onOptionsItemSelected(new RoboMenuItem(R.id.barbutton_actions));
		Activity actions = AppHost.follow(puzzle);
		actions.getWindow().getDecorView().findViewWithTag(key).performClick();
		// The actions screen never really returns to the puzzle, so its result code and intent are
		// handed over by hand, and the 500 ms settle lets the puzzle act on them.
		shadowOf(puzzle).receiveResult(actions.getIntent(), shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
		AppHost.settle(500);
	}

	private static void pressMenu(GenPuzzleActivity puzzle, int itemId) {
		puzzle.onOptionsItemSelected(new RoboMenuItem(itemId));
		AppHost.settle(500);
	}

	/** Presses the positive button of the alert showing the given message */
	private static void confirm(int messageId) {
		AlertDialog alert = latestAlert();
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(500);
	}

	private static void tapBoard(Activity puzzle) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and instant, dispatched to the whole screen, make a
		// single tap.
		puzzle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 600, 0));
		puzzle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	private static boolean isEnabled(Activity activity, int itemId) {
		// Reads the enabled state from the options menu that Robolectric recorded for the
		// activity.
		return shadowOf(activity).getOptionsMenu().findItem(itemId).isEnabled();
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static SharedPreferences library() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Library", Context.MODE_PRIVATE);
	}

	private static void assertRulesOpen(Activity help) {
		assertTrue(help instanceof GenHelpActivity);
		// The help page loaded must end with help/rules.html.
		assertTrue(shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl().endsWith("help/rules.html"));
	}

	/** A game's puzzle screen, reading its preferences in the hook the puzzle screen calls */
	public static class PreferencesPuzzle extends GenPuzzleActivity {
		/**
		 * Each loadPreferences call appends the Show Time value, true when unset, so the test sees
		 * every reload in order.
		 */
		final List<Boolean> shownTimes = new ArrayList<>();

		@Override
		protected void loadPreferences(SharedPreferences preferences) {
			shownTimes.add(preferences.getBoolean(GenSettingsActivity.SHOW_TIME, true));
		}
	}
}

/*
 * Tests the library's server-backed work against StaticFileServer, whose answers the tests compare
 * with files under stubs/server. setUp starts the server and marks the app as already run with no
 * backup suggestion due; tearDown clears the billing payer and stops whichever server is current.
 * Each test enters through the splash screen, often refreshes the catalog, then taps rows and info
 * screens found by title. It checks stored preferences, volume state and files under
 * GenAppUtils.getDataDirRoot. Tests that stop or replace the server keep the field pointing at the
 * live one, or set it to null, so tearDown stops the right server.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.billing.Billing;
import com.valvodex.host.AppHost;
import com.valvodex.host.AppTestRunner;
import com.valvodex.host.StaticFileServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The library's server-backed jobs, through the app with the server stand-in running: the start's
 * server info and configuration, the catalog refresh, downloads, purchases and the weekly bonus.
 */
@RunWith(AppTestRunner.class)
// A phone tall enough to show every volume's row
@Config(qualifiers = "+h640dp")
public class GenLibraryServerTest {
	/**
	 * Row titles of the free and paid catalog volumes, whose ids the tests use as free01 and
	 * paid01.
	 */
	private static final String FREE = "Starter Pictures";
	private static final String PAID = "Shapes and Towers";

	/**
	 * The running server. Tests may stop it, set it to null or replace it, and tearDown stops
	 * whatever is left.
	 */
	private StaticFileServer server;

	@Before
	public void setUp() throws Exception {
		server = StaticFileServer.start();
		// Not a first run and no backup suggestion due: the only alerts are the ones under test
		prefs(GenAppUtils.getFamilyName()).edit().putBoolean("AppWasRun", true).commit();
		// Long.MAX_VALUE puts the suggestion time beyond any clock value.
		prefs("CloudBackup").edit().putLong("Auto backup suggest time", Long.MAX_VALUE).commit();
	}

	@After
	public void tearDown() {
		// Removes any payer a purchase test installed, so the next test begins as the paid test's
		// first click does, with no payment answered.
		Billing.setPayer(null);
		// Null when a test already stopped the server itself.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startStoresServerInfoAndConfigurationAndTheBadgeFollowsTheShiftedUpdateDate() throws Exception {
		// An installed bonus whose next update was due a minute ago by the device clock
		byte[] xml = Files.readAllBytes(Paths.get("stubs/server/volumes/bonus.xml"));
		// The served bonus volume's first puzzle id names its folder and is listed in its
		// volume.dat.
		String puzzleId = GenXmlParser.parsePuzzleIds(new ByteArrayInputStream(xml)).getVolumePuzzleId().get(0);
		write("library.dat", "bonusVolumeId=bonus\nvolumes=bonus\n");
		// updateDate is in milliseconds: the device time minus 60000, one minute in the past.
		write("bonus/volume.dat", "isPurchased=true\npuzzles=" + puzzleId + "\nupdateDate=" + (new Date().getTime() - 60000) + "\n");
		// splitPuzzles yields each puzzle's XML separately, and the first one is installed as the
		// volume's only puzzle.
		write("bonus/" + puzzleId + "/data.xml", GenXmlParser.splitPuzzles(new ByteArrayInputStream(xml)).get(0));

		GenVolumesListActivity library = openLibrary();
		View badge = library.getActionBar().getCustomView().findViewById(R.id.weeklyBonusBadge);
		nextBadgeCheck();
		// The offset is stored as a string. With server time 120000 ms ahead, the update date, set
		// 60000 ms before device time, lies 60000 ms after server time.
		assertEquals("120000", prefs("info").getString("Time offset", null));
		assertEquals("news/mobile.html", prefs("config").getString("Mobile News URL", null));
		// Two minutes ahead on the server, the update is not due yet
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// With a zero offset the update date is again one minute past, so the next check shows the
		// badge.
		prefs("info").edit().putString("Time offset", "0").commit();
		nextBadgeCheck();
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void refreshListsTheCatalogVolumesAndFetchesTheirThumbnailsAndInfo() throws Exception {
		GenVolumesListActivity library = openLibrary();
		View spinner = library.findViewById(R.id.refreshSpinner);
		// A one-element array lets the lambda record the spinner's state at the moment the catalog
		// update is announced.
		boolean[] spinning = { false };
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null,
				notification -> spinning[0] = (spinner.getVisibility() == View.VISIBLE));

		library.findViewById(R.id.refreshButton).performClick();
		// The wait dialog appears on the click itself, before any server reply.
		assertTrue(library.isShowingWaitDialog());
		AppHost.settle(5000);

		assertFalse(library.isShowingWaitDialog());
		// row throws when no row has the title, so these two calls assert that both volumes are
		// listed.
		row(library, FREE);
		row(library, PAID);
		// The spinner was visible when the catalog update was posted and is hidden by the end of
		// the settle.
		assertTrue(spinning[0]);
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		// Each volume gets a small thumbnail and the info text served for its id.
		for (String id : new String[] { "free01", "paid01" }) {
			assertTrue(volume(id).hasSmallThumbnail());
			assertEquals(serverText("info/" + id + ".txt"), volume(id).getPuzzlesInfo());
		}
	}

	@Test
	public void freeVolumeShowsDownloadWhichFetchesItAndOpensItsPuzzles() {
		GenVolumesListActivity library = refreshedLibrary();
		// A free volume's row offers a download button.
		assertEquals(View.VISIBLE, row(library, FREE).findViewById(R.id.downloadButton).getVisibility());
		Activity info = openVolume(library, FREE);
		TextView button = info.findViewById(R.id.buyButton);
		assertEquals(info.getString(R.string.GenButtonTitleDownload), button.getText().toString());

		button.performClick();
		AppHost.settle(2000);

		// Two puzzles become available once the download ends.
		assertEquals(2, volume("free01").getAvailablePuzzlesCount());
		// After the download, the info screen starts the puzzle list and passes free01 in its
		// selectedVolumeId extra.
		Intent puzzles = shadowOf(info).getNextStartedActivity();
		assertEquals(GenPuzzlesListActivity.class.getName(), puzzles.getComponent().getClassName());
		assertEquals("free01", puzzles.getStringExtra("selectedVolumeId"));
	}

	/**
	 * A tablet configuration, in which tapping a row shows the volume's info in the side pane
	 * beside the library.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp")
	public void onATabletTheVolumeDownloadedFromItsInfoBesideTheLibraryOpensItsPuzzlesThere() {
		GenVolumesListActivity library = refreshedLibrary();
		row(library, FREE).performClick();
		AppHost.settle(300);

		// The buy button is looked up inside fragment_side, the pane where the tapped row's info
		// appeared.
		library.findViewById(R.id.fragment_side).findViewById(R.id.buyButton).performClick();
		AppHost.settle(2000);
		// After the download, the side pane holds the volume's puzzle list instead of a new screen
		// being started.
		Fragment side = library.getSupportFragmentManager().findFragmentById(R.id.fragment_side_view);
		assertTrue(side instanceof GenPuzzlesListFragment);
		assertEquals("free01", side.getArguments().getString("selectedVolumeId"));
		assertFalse(library.isShowingWaitDialog());
	}

	@Test
	public void paidVolumeShowsItsPriceAndIsBoughtOnlyWhenBillingAnswersPaid() {
		GenVolumesListActivity library = refreshedLibrary();
		// The price is shown both on the row and on the info screen's buy button.
		assertEquals("$1.99", ((TextView) row(library, PAID).findViewById(R.id.priceLabel)).getText().toString());
		GenericActivity info = (GenericActivity) openVolume(library, PAID);
		TextView button = info.findViewById(R.id.buyButton);
		assertEquals("$1.99", button.getText().toString());

		button.performClick();
		assertTrue(info.isShowingWaitDialog());
		AppHost.settle(1000);
		assertFalse(info.isShowingWaitDialog());
		// With no payer set the purchase ends unpaid: the wait closes, the volume stays unbought
		// and the button still shows the price.
		assertFalse(volume("paid01").getIsPurchased());
		assertEquals("$1.99", button.getText().toString());

		// A payer that answers true for every product id makes the next purchase paid.
		Billing.setPayer(productId -> true);
		button.performClick();
		AppHost.settle(2000);
		assertTrue(volume("paid01").getIsPurchased());
		// The paid purchase downloads the volume's three puzzles, then starts its puzzle list.
		assertEquals(3, volume("paid01").getAvailablePuzzlesCount());
		assertEquals(GenPuzzlesListActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowMenuRefreshFetchesTheVolumeDataAgain() throws Exception {
		GenVolumesListActivity library = refreshedLibrary();
		// Overwrites the installed info file, so only a fresh fetch can bring back the served
		// text.
		write("free01/info.txt", "stale");

		// The more button opens the row's context menu, whose refresh item is then chosen directly
		// and asks for confirmation.
		row(library, FREE).findViewById(R.id.moreButton).performClick();
		library.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menubutton_refresh));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(2000);

		// The wait closed, and no error alert
		assertFalse(library.isShowingWaitDialog());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(serverText("info/free01.txt"), volume("free01").getPuzzlesInfo());
	}

	@Test
	public void weeklyBonusBeforeAnyCatalogShowsTheNewsAndItsUpdateEndsInAnAlertOfflineAndInTheCatalogsBonusOnline() throws Exception {
		// The library is built through a controller from the intent the splash screen started, so
		// its configuration can be changed later.
		ActivityController<GenVolumesListActivity> library = Robolectric.buildActivity(GenVolumesListActivity.class,
				shadowOf(AppHost.launch(GenSplashActivity.class)).getNextStartedActivity()).setup();
		library.get().onWeeklyBonusPressed(null);
		GenericActivity bonus = (GenericActivity) AppHost.follow(library.get());

		String newsUrl = shadowOf((WebView) bonus.findViewById(R.id.newsWebView)).getLastLoadedUrl();
		assertEquals(serverText("news/mobile.html"), new String(Files.readAllBytes(Paths.get(newsUrl.substring("file://".length()))), StandardCharsets.UTF_8));
		ListView puzzles = bonus.findViewById(R.id.listview);
		View update = bonus.findViewById(R.id.updateButton);
		// No catalog has been fetched yet, so the bonus screen starts with an empty puzzle list.
		assertEquals(0, puzzles.getCount());

		// Switching to night mode builds the library again, with its volumes
		Configuration night = new Configuration(bonus.getResources().getConfiguration());
		// Clears only the night bits of uiMode and sets night on, keeping the other mode bits.
		night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
		library.configurationChange(night).visible();
		AppHost.settle(300);
		// Finding this row shows that the rebuilt library has its volumes.
		row(library.get(), "Picture Paths Classics");

		// The field still holds the stopped server until the assignment below replaces it.
		server.stop();
		update.performClick();
		AppHost.settle(2000);
		assertAlert(R.string.GenVolumeDownloadErrorMessage);
		assertFalse(bonus.isShowingWaitDialog());

		// A server whose catalog flags its bonus volume under another id
		server = StaticFileServer.start(StaticFileServer.DEFAULT_PORT, servedWithBonusId("wbonus"));
		// This time the update succeeds and fills the list with two puzzles.
		update.performClick();
		AppHost.settle(3000);

		assertEquals(2, puzzles.getCount());
		assertFalse(bonus.isShowingWaitDialog());
		// The next bonus is not due yet
		assertEquals(View.GONE, update.getVisibility());
	}

	@Test
	public void withTheServerStoppedDownloadAndRefreshEndInErrorAlertsAndNothingElseChanges() throws Exception {
		GenVolumesListActivity library = refreshedLibrary();
		GenericActivity info = (GenericActivity) openVolume(library, FREE);
		// The library file as it was before the failures, to show that the failed refresh leaves
		// it untouched.
		String libraryData = read("library.dat");
		server.stop();
		// Set to null so tearDown does not stop this server a second time.
		server = null;

		info.findViewById(R.id.buyButton).performClick();
		AppHost.settle(2000);
		assertAlert(R.string.GenVolumeDownloadErrorMessage);
		assertFalse(info.isShowingWaitDialog());
		// The failed download leaves the volume marked missing and starts no puzzle list.
		assertTrue(volume("free01").getIsMissing());
		assertNull(shadowOf(info).getNextStartedActivity());

		library.findViewById(R.id.refreshButton).performClick();
		AppHost.settle(2000);
		assertAlert(R.string.GenCatalogUpdateErrorMessage);
		assertFalse(library.isShowingWaitDialog());
		assertEquals(libraryData, read("library.dat"));
		// The paid row is still listed from the earlier catalog.
		row(library, PAID);
	}

	private static GenVolumesListActivity openLibrary() {
		return (GenVolumesListActivity) AppHost.follow(AppHost.launch(GenSplashActivity.class));
	}

	/**
	 * Refreshes the catalog on the live server and allows 5000 ms for its fetches.
	 */
	private static GenVolumesListActivity refreshedLibrary() {
		GenVolumesListActivity library = openLibrary();
		library.findViewById(R.id.refreshButton).performClick();
		AppHost.settle(5000);
		return library;
	}

	// The volume's info screen, opened by tapping its row
	private static Activity openVolume(GenVolumesListActivity library, String name) {
		row(library, name).performClick();
		return AppHost.follow(library);
	}

	/**
	 * Only rows laid out as children of the RecyclerView are searched, which is why the class asks
	 * for a tall screen; a title with no row fails the test.
	 */
	private static View row(Activity library, String name) {
		RecyclerView list = library.findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.titleLabel);
			if (title != null && title.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row for " + name);
	}

	// The badge is checked again every minute
	private static void nextBadgeCheck() {
		// Runs the main looper's tasks due within 61 seconds, one second past the minute between
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	// stubs/server copied to a new folder whose catalog lists the bonus volume under the given id
	private static File servedWithBonusId(String id) throws Exception {
		// The copy goes into a new temporary directory, so stubs/server itself never changes.
		Path from = Paths.get("stubs/server"), to = Files.createTempDirectory("server");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields the root first and each directory before its contents, so the
			// folders exist before their files are copied; copying a directory creates it empty.
			// REPLACE_EXISTING is needed for the root, whose target is the temporary directory
			// already created.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path catalog = to.resolve("catalog_ios/PicturePathsV2.plist");
		// Every "<string>bonus</string>" in the catalog becomes the given id.
		Files.write(catalog, serverText("catalog_ios/PicturePathsV2.plist").replace("<string>bonus</string>", "<string>" + id + "</string>").getBytes(StandardCharsets.UTF_8));
		return to.toFile();
	}

	private static void assertAlert(int messageId) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the latest alert was dismissed, so an older alert cannot pass for a new one.
		assertTrue(alert.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(alert).getMessage().toString());
	}

	private static GenVolumesManager.Volume volume(String id) {
		return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(id);
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String serverText(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/server", path)), StandardCharsets.UTF_8);
	}

	private static String read(String path) throws Exception {
		// Reads under the app's data root, the same place write puts files.
		return new String(Files.readAllBytes(new File(GenAppUtils.getDataDirRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(GenAppUtils.getDataDirRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}

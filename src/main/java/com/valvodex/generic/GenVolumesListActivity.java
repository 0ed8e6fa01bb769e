/*
 * Shows the library of puzzle volumes and routes the user's choices on them. On a layout with a
 * side pane (multipane) it puts puzzle lists or volume info into that pane; on a single-pane
 * layout it starts a separate activity instead. The list fragment reports taps through the
 * listener callbacks, and onVolumeSelected sends each action to a helper that opens, downloads,
 * purchases, synchronizes, resets, hides or unhides a volume. Long operations show the wait dialog
 * and store waitingVolumeId. Notification observers, registered in onStart and removed in onStop,
 * act only on events for that volume, then hide the dialog and clear the id. While started, a
 * main-thread timer refreshes the weekly bonus badge once a minute.
 */
package com.valvodex.generic;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valvodex.generic.GenNotificationCenter.Notification;
import com.valvodex.generic.GenNotificationCenter.Observer;
import com.valvodex.generic.GenVolumesManager.Volume;

import java.util.Date;

public class GenVolumesListActivity extends GenericActivity
	implements GenVolumesListFragment.VolumesListFragmentListener, 
			   GenPuzzlesListFragment.PuzzlesListFragmentListener,
			   GenVolumeInfoFragment.VolumeInfoFragmentListener,
			   GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener
{

	/**
	 * Request code given to startActivityForResult for the sort screen; onActivityResult only acts
	 * on results that carry it.
	 */
	private final static int SORT_REQUEST_CODE = 1;
	
	/**
	 * Created anew in each onStart, and its pending callbacks are removed in onStop, so the badge
	 * timer only runs while the activity is started.
	 */
	private Handler bonusTimeHandler;
	private Runnable bonusTimeRunnable;
	
	/**
	 * True when the layout has a side pane; set once in onCreate and used to choose between
	 * fragments in the side pane and separate activities.
	 */
	private boolean multipane;
	/**
	 * Id of the volume whose purchase, download or synchronize result is awaited; the observers
	 * compare incoming productId values with it, and null means no volume is awaited.
	 */
	private String waitingVolumeId;
	
    /**
     * Set by the first back press and cleared 1.5 seconds later, so only a second press inside
     * that window leaves the activity.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    protected void navigateUpActivity()
    {
    	// Without a declared parent there is nothing to navigate up to, so the activity just
    	// closes.
    	if (getParentActivityIntent() == null)
    	{
    		finish();
    	}
    	else
    	{
    		super.navigateUpActivity();
    	}
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{    
	    if (requestCode == SORT_REQUEST_CODE && 
	    	resultCode == RESULT_OK) 
	    {
	        // The sort screen returns the chosen key as the "key" extra; it is stored on the
	        // family and the list is reloaded so the new order shows at once.
	        String key = data.getStringExtra("key");
	        GenVolumesManager.getSharedManager().getFamily().setSortKey(key);
			GenVolumesListFragment volumesListFragment = getMainFragment();
			if (volumesListFragment != null)
			{
				volumesListFragment.reloadVolumesTable();
			}
	    }
	    
	    // Every result, including ones not handled here, is still passed on to the superclass so
	    // its fragments receive theirs.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	// We intercept on backpressed, because we don't want to return into welcome screen just after 
	// accidental push of back button, so we have to press it twice if we want to go back to welcome screen.
	@Override
	public void onBackPressed() 
	{
	    if (doubleBackToExitPressedOnce) 
	    {
	        super.onBackPressed();
	        return;
	    }
	    doubleBackToExitPressedOnce = true;
	    Toast.makeText(this, R.string.GenToastClickBackToExit, Toast.LENGTH_SHORT).show();
	    // The flag is reset on the main looper after 1500 ms; a second press later than that shows
	    // the toast again instead of leaving.
	    new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 1500);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (multipane)
		{
			// The main list gets 42 of 100 weight units in landscape and 50 in portrait; the side
			// pane gets the rest, so 58 or 50.
			float mainFragWeight = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 42.0f: 50.0f;
			
	        FrameLayout fragMain = findViewById(R.id.fragment_main);
			// The new params copy the old width and height, so only the weight changes.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fragMain.getLayoutParams());
			layoutParams.weight = mainFragWeight;	
			fragMain.setLayoutParams(layoutParams);
			
	        FrameLayout fragSide = findViewById(R.id.fragment_side);
			layoutParams = new LinearLayout.LayoutParams(fragSide.getLayoutParams());
			layoutParams.weight = 100 - mainFragWeight;	
			fragSide.setLayoutParams(layoutParams);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_volumes_list);
		setCustomActionBar(R.layout.activity_volumes_list_action_bar);
		
		// The side container exists only in the multipane layout, so its presence decides the
		// mode.
		multipane = (findViewById(R.id.fragment_side) != null);
		
		if (findViewById(R.id.fragment_main) != null) 
		{
			if (savedInstanceState != null) 
			{
				// On recreation the fragment manager restores the earlier fragments, so adding the
				// list again would create a second copy under the same tag.
				return;
			}
			
			GenVolumesListFragment volumesListFragment = new GenVolumesListFragment();
			
			Bundle arguments = getIntent().getExtras();
			if (arguments == null)
			{
				arguments = new Bundle();
			}
			// The list fragment is told whether the activity is multipane; the other extras of the
			// launching intent are passed on unchanged.
			arguments.putBoolean("needCheckState", multipane);
	        volumesListFragment.setArguments(arguments);

	        getSupportFragmentManager()
	        .beginTransaction()
	        .add(R.id.fragment_main, volumesListFragment, "volumesListFragment")
	        .commit();
		}
		
		if (multipane) 
		{
			if (savedInstanceState != null) 
			{
				return;
			}
			
			String initialVolumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
			// The side pane starts with the puzzles of the volume the manager reports as current.
			showVolumePuzzles(initialVolumeId);
			
			Configuration newConfig = getResources().getConfiguration();
			// Called by hand so the pane weights suit the starting orientation; the system only
			// calls it on later changes.
			onConfigurationChanged(newConfig);
		}
	}
		
	private void downloadVolume(String volumeId)
	{
		// An open wait dialog marks an operation in progress, so a second download is refused
		// until it closes.
		if (isShowingWaitDialog())
		{
			return;
		}

		showWaitDialog(R.string.GenActivityMessageDownloading);
		
		// Set before the request starts so the download observers can match its result.
		waitingVolumeId = volumeId;
		
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
		String bonusVolumeId = family.getBonusVolumeId(); 
				
		// The bonus volume goes through its own product download; every other volume goes through
		// the missing-product download.
		if (volumeId.equals(bonusVolumeId))
		{
			GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
		}
		else
		{
			GenVolumesListFragment volumeListFragment = getMainFragment();
			String volumeInfoId = volumeListFragment.getSelectedVolumeId();
			// When the side pane already shows info for this volume, it is rebuilt before the
			// download starts, and the volume is tracked again.
			if (multipane && volumeId.equals(volumeInfoId))
			{
				showVolumeInfo(volumeId);
				// showVolumeInfo clears waitingVolumeId, so without setting it again the download
				// result would not be matched and the wait dialog would stay open.
				waitingVolumeId = volumeId;
			}
				
			GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
		}
	}	
	
	private GenVolumesListFragment getMainFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		// The list fragment is looked up by the tag it was added with in onCreate; this returns
		// null if it is not attached.
		return (GenVolumesListFragment)fm.findFragmentByTag("volumesListFragment");
	}
	
	private void hideSideFragment()
	{
		// Clearing the awaited id makes later notifications for a closed pane get ignored.
		waitingVolumeId = null;
		
		// hide side view fragment if any
		FragmentManager fm = getSupportFragmentManager();
		Fragment sideFragment = fm.findFragmentById(R.id.fragment_side_view);
		if (sideFragment != null)
		{
			// The fragment is hidden, not removed, so showVolumePuzzles can find it again by tag
			// and show it.
			fm.beginTransaction()
			.hide(sideFragment)
			.commit();
		}
	}

	private void hideVolume(String volumeId)
	{
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		
		// The volume is looked up first, so an unknown id fails here before the list is changed;
		// the family state changes before the list fragment updates its rows.
		GenVolumesManager.getSharedManager().getFamily().hideVolume(volume.getVolumeId());
				
		GenVolumesListFragment volumesListFragment = getMainFragment(); 
		if (volumesListFragment != null)
		{
    		volumesListFragment.hideVolume(volumeId);
		}
	}
	
	private void purchaseVolume(String volumeId)
	{
		if (isShowingWaitDialog())
		{
			return;
		}
				
		// Unlike download and synchronize, a purchase shows no wait dialog here;
		// onVolumePurchaseSuccess decides whether to show or hide it.
		waitingVolumeId = volumeId;
		GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
	}		
	
	private Observer onRefreshFailure = new Observer()
	{
		public void onNotification(Notification notification) {
			
			// Only a refresh started by onRefreshSelected has a dialog open, so failures with no
			// dialog open are ignored.
			if (isShowingWaitDialog())
			{
				// Any value under "cancelled", even "false", counts as a cancellation and
				// suppresses the error alert.
				boolean wasRefreshCancelled = notification.getUserInfo().get("cancelled") != null; 
				if (!wasRefreshCancelled)
				{
				    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenVolumesListActivity.this);
				    alertDialogBuilder
				        .setTitle(R.string.GenErrorAlertTitle)
				        .setMessage((String)notification.getUserInfo().get("error"))
				        .setCancelable(false)
				        .setPositiveButton(R.string.GenButtonTitleOk, null);
				
				    AlertDialog alertDialog = alertDialogBuilder.create();
				    alertDialog.show();				    
				}
				
				hideWaitDialog();
			}
		}
	};

	private void refreshWeeklyBonusBadge()
	{
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
		GenServerInfoManager serverInfo = GenServerInfoManager.getSharedManager();
		
		GenVolumesManager.Volume bonusVolume = family.getBonusVolume();
		
		boolean showBadge = true;
		if (bonusVolume != null) 
		{					
			// The badge shows once the bonus update time, moved by the server time offset, is not
			// later than now; for example, update at 10:00, offset 0 and now 10:01 give -60000 ms,
			// so the badge is visible. With no bonus volume the badge is always shown.
			showBadge = (bonusVolume.getUpdateDate().getTime() + serverInfo.getTimeOffset() - (new Date()).getTime() <= 0);
		}			
		
		ActionBar actionBar = getActionBar();
		
		// INVISIBLE rather than GONE keeps the badge's space in the action bar layout.
		actionBar.getCustomView().findViewById(R.id.weeklyBonusBadge).setVisibility(showBadge ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void resetVolume(String volumeId)
	{
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		
		// Every puzzle of the volume is cleared, then progress is recomputed from the cleared
		// puzzles.
		for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles())
		{
			puzzle.clear();
		}
		volume.calculateProgress();
		
		// The onVolumesUpdated observer picks this up while the activity is started and reloads
		// the list and the menu.
		GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);	
	}
	
	@Override
	public void onHelpSelected()
	{
		// The concrete subclass registered with the application is started, so an app can supply
		// its own help screen.
		Class<?> helpActivity = GenericApplication.getConcreteClass(GenHelpActivity.class);
		Intent intent = new Intent(this, helpActivity);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}
	
	// when pressing 'Now Solving', we simply navigate to current puzzle, there are corner cases when we 
	// shouldn't do this, inherit should override this method to handle that special cases.
	@Override
	protected void onNowSolving()
	{
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		// The volume and puzzle being played become the current ones, which the puzzle activity is
		// started with.
		volumesManager.setCurrentVolumeId(volumesManager.getPlayingVolumeId());
		volumesManager.setCurrentPuzzleId(volumesManager.getPlayingPuzzleId());
		
		Intent puzzleIntent = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
		// In multipane the list selection follows the played volume and the puzzle opens on top;
		// in single pane the task stack builder also recreates the declared parent activities, so
		// back leads up through them.
		if (multipane)
		{
			GenVolumesListFragment volumesListFragment = getMainFragment();
			volumesListFragment.setSelectedVolume(GenVolumesManager.getSharedManager().getPlayingVolumeId());
			startActivity(puzzleIntent);
		}
		else
		{
			TaskStackBuilder.create(this)
				.addNextIntentWithParentStack(puzzleIntent).startActivities();
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}	

	public void onPuzzleSelected(String puzzleId)
	{
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		// Here we got notification that currently selected puzzle was pressed, so we can move directly 
		// into solving it.
		GenVolumesManager.Puzzle currentPuzzle = volumesManager.getCurrentPuzzle();
		// Only a second tap on the puzzle that is already current opens it; other taps start
		// nothing here.
		if ((currentPuzzle != null) && 
			(currentPuzzle.getPuzzleId().equals(puzzleId)))
		{
			Intent intent = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}
	
	public void onPuzzlesUpdateSelected(String volumeId)
	{
		downloadVolume(volumeId);
	}

	public void onRefreshSelected()
	{
		// The dialog stays until onRefreshSuccess or onRefreshFailure hides it.
		showWaitDialog(R.string.GenActivityMessageUpdatingLibrary);
		GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(false);
	}

	@Override
	public void onSettingsSelected()
	{
		Class<?> settingsActivity = GenericApplication.getConcreteClass(GenSettingsActivity.class);
		Intent intent = new Intent(this, settingsActivity);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	@Override
	public void onSortSelected()
	{
		Intent intent = new Intent(this, GenVolumesSortActivity.class);
		startActivityForResult(intent, SORT_REQUEST_CODE);
		// Passing 0 for both animations turns off the transition to the sort screen.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onStart()
	{
		// Observers are registered with a null sender, so notifications from any sender reach
		// them; each one added here is removed in onStop.
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated); 
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onRefreshFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onRefreshSuccess);
		
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
		
		GenNotificationCenter.getSharedCenter().addObserver("systemConfigUpdated", null, onConfigUpdated);
		
		bonusTimeHandler = new Handler(Looper.getMainLooper());
		// The runnable refreshes the badge and schedules itself again after 60 000 ms, so the
		// badge follows the clock while started.
		bonusTimeRunnable = new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	refreshWeeklyBonusBadge();
		    	bonusTimeHandler.postDelayed(this, 60 * 1000);
		    }
		};
		// post runs the first refresh right away instead of waiting a minute.
		bonusTimeHandler.post(bonusTimeRunnable);

		// Now Solving follows the puzzle played meanwhile.
		invalidateOptionsMenu();

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().removeObserver(onRefreshFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onRefreshSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onConfigUpdated);
		
		// Stops the self-rescheduling badge runnable; without this it would keep posting itself
		// after the activity is stopped.
		bonusTimeHandler.removeCallbacks(bonusTimeRunnable);

		super.onStop();
	}	
	
	public void onVolumeSelected(String volumeId, GenVolumeSelectAction action)
	{
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		// May be null when the id is no longer in the family; only Open checks for this before
		// use.
		Volume volume = volumesManager.getFamily().getVolumeWithId(volumeId);
		
		switch (action)
		{
			case Open:
			{
				if (volume == null)
				{
					// volume was not found (just removed?), close side view fragment
					hideSideFragment();
				}
				else
				if (!volume.getIsHidden() && (volume.getAvailablePuzzlesCount() != 0))
				{
					showVolumePuzzles(volumeId);
				}
				else
				{
					showVolumeInfo(volumeId);
				}
				
				break;
			}
			case Info:
			{
				showVolumeInfo(volumeId);
				
				break;
			}
			case Download:
			{
				downloadVolume(volumeId);
				
				break;
			}
			case Purchase:
			{
				purchaseVolume(volumeId);
				
				break;
			}
			case Synchronize:
			{
				synchronizeVolume(volumeId);
				
				break;
			}
			case Reset:
			{
				resetVolume(volumeId);
				
				break;
			}
			case Hide:
			{
				hideVolume(volumeId);
				
				break;
			}
			case Unhide:
			{
				unhideVolume(volumeId);
				
				break;
			}
		}
		
		// We set currently played volume as deleted if user is deleting it, this special case handles navigation back to roots screen.
		if ((volume != null) && volume.getIsHidden() && (volumesManager.getPlayingVolume() == volume))
		{
			// Both playing ids are cleared so Now Solving cannot lead into the hidden volume.
			volumesManager.setPlayingVolumeId(null);
			volumesManager.setPlayingPuzzleId(null);

			// Rebuilding the menu runs onCreateOptionsMenu again, which disables Now Solving when
			// no playing puzzle is reported.
			invalidateOptionsMenu();					
		}
	}	
	
	public void onWeeklyBonusPressed(View view)
    {
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();		

		String bonusVolumeId = family.getBonusVolumeId();
		
		// The bonus volume becomes current and the list selection is cleared before its puzzles
		// are shown.
		// Until a catalog has brought the bonus volume, the current one stays: the list needs one.
		if (family.getVolumeWithId(bonusVolumeId) != null)
		{
			GenVolumesManager.getSharedManager().setCurrentVolumeId(bonusVolumeId);
		}
		
		// The list loses its selection because the bonus volume is shown apart from the selectable
		// rows.
		GenVolumesListFragment volumesListFragment = getMainFragment();
		if (volumesListFragment != null)
		{
			volumesListFragment.removeSelectedVolume();
		}
		
		// The puzzles are shown for the bonus id even when the family does not contain that volume
		// yet.
		showVolumePuzzles(bonusVolumeId);
    }

	private void showVolumeInfo(String volumeId)
	{
		// Opening info ends any wait for a volume, so late results no longer close a dialog or
		// switch the pane.
		waitingVolumeId = null;
		
		if (!multipane)
		{
			Intent intent = new Intent(this, GenVolumeInfoActivity.class);
			intent.putExtra("selectedVolumeId", volumeId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		else
		{
			FragmentManager fm = getSupportFragmentManager();

			GenVolumeInfoFragment volumeInfoFragment;
			volumeInfoFragment = new GenVolumeInfoFragment();
						
			// The fragment gets the launching intent's extras plus the volume to describe.
			Bundle arguments = getIntent().getExtras();
			if (arguments == null)
			{
				arguments = new Bundle();
			}
			arguments.putString("selectedVolumeId", volumeId);
	        volumeInfoFragment.setArguments(arguments);

	        Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
	        // When the current volume is pending, the purchase manager is asked to update the
	        // product state for the volume being shown.
	        if ((currentVolume != null) && currentVolume.getIsPending())
	        {
	        	GenInAppPurchaseManager.getSharedManager().updateProductState(volumeId);
	        }

			// Replace puts the info in place of whatever fragment the side container held.
			fm.beginTransaction()
			.replace(R.id.fragment_side_view, volumeInfoFragment, "volumeInfoFragment")
			.commit();
		}
	}
	
	private void showVolumePuzzles(String volumeId)
	{
		waitingVolumeId = null;
		
		if (!multipane)
		{
			Intent intent = new Intent(this, GenPuzzlesListActivity.class);
			intent.putExtra("selectedVolumeId", volumeId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		else
		{
			FragmentManager fm = getSupportFragmentManager();

			Fragment puzzlesListFragment;
			
			// Bonus and regular volumes use different fragment classes, each under its own tag, so
			// an existing one can be reused.
			boolean isBonusVolume = volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
			String tag = isBonusVolume ? "puzzlesListBonusFragment" : "puzzlesListFragment";
			Fragment fragment = fm.findFragmentByTag(tag);
			// A reused fragment gets the new volume id in its arguments, reloads, scrolls back to
			// the top and is shown again in case hideSideFragment hid it.
			if (fragment != null)
			{
				Bundle arguments = fragment.getArguments();
				arguments.putString("selectedVolumeId", volumeId);
				
				if (isBonusVolume)
				{
					GenPuzzlesBonusListFragment bonusPuzzlesListFragment = (GenPuzzlesBonusListFragment)fragment; 
					bonusPuzzlesListFragment.reloadPuzzleTable();					
				}
				else
				{
					GenPuzzlesListFragment listFragment = (GenPuzzlesListFragment)fragment; 
					listFragment.reloadPuzzleTable();
				}
				
				ListView listView = fragment.getView().findViewById(R.id.listview);
				listView.setSelectionFromTop(0, 0);
				
				fm.beginTransaction()
					.show(fragment)
					.commit();
			}
			else
			{
				if (isBonusVolume)
				{
					// Concrete classes come from the application, so an app can supply its own
					// subclasses of the list fragments.
					puzzlesListFragment = (GenPuzzlesBonusListFragment)GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
				}
				else
				{
					puzzlesListFragment = (GenPuzzlesListFragment)GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
				}
				
				Bundle arguments = getIntent().getExtras();
				if (arguments == null)
				{
					arguments = new Bundle();
				}
				
				// In the side pane the puzzle list is built without its action buttons.
				arguments.putBoolean("needActionButtons", false); 
				arguments.putString("selectedVolumeId", volumeId);
				
				puzzlesListFragment.setArguments(arguments);
				
				fm.beginTransaction()
					.replace(R.id.fragment_side_view, puzzlesListFragment, tag)
					.commit();
			}
		}
	}	

	private void synchronizeVolume(String volumeId)
	{		
		if (isShowingWaitDialog())
		{
			return;
		}
				
		showWaitDialog(R.string.GenActivityMessagePleaseWait);
				
		waitingVolumeId = volumeId;
		
		// The same observer handles success and failure; it removes itself only after handling the
		// awaited volume.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
		
		GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		
	    // With no puzzle being played the Now Solving item is disabled and its title blanked.
	    if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null)
	    {
	    	MenuItem menuItem = menu.findItem(R.id.actionbutton_nowsolving);
	    	menuItem.setEnabled(false);
	    	menuItem.setTitle("");
	    }
	    
		return true;
	}	
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        if (id == R.id.actionbutton_nowsolving)
        {
        	onNowSolving();
        	return true;
        }

		return super.onOptionsItemSelected(item);
	}	

	private Observer onVolumePurchaseSuccess = new Observer()
	{
		public void onNotification(Notification notification) {

			// The product id of the purchase names the volume; events for any other volume are
			// ignored.
			String volumeId = (String)notification.getUserInfo().get("productId");
			
			// only process notifications with selected volumeId,  
			if (volumeId.equals(waitingVolumeId))
			{
				boolean wasPurchaseCancelled = Boolean.parseBoolean((String)notification.getUserInfo().get("cancelled"));
				
				GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
				GenVolumesManager.Volume volume = family.getVolumeWithId(volumeId);
			
				// A pending purchase ends the wait; otherwise an active purchase opens the dialog,
				// and a cancelled one closes it if open.
				if (volume.getIsPending())
				{
					hideWaitDialog();
				}
				else
				{
					if (!isShowingWaitDialog() && !wasPurchaseCancelled)
					{
						showWaitDialog(R.string.GenActivityMessagePleaseWait);
					}
					else
					if (isShowingWaitDialog() && wasPurchaseCancelled)
					{
						hideWaitDialog();
					}
				}
			}
		}
	};
	
	private Observer onVolumeDownloadSuccess = new Observer()
	{
		public void onNotification(Notification notification) {

			String volumeId = (String)notification.getUserInfo().get("productId");
			
			// only process notifications with selected volumeId,  
			if (volumeId.equals(waitingVolumeId))
			{
				// The puzzles are shown only if the wait dialog is still open; once it closes, the
				// result is only used to refresh the list.
				if (isShowingWaitDialog())
				{
					showVolumePuzzles(volumeId);
					hideWaitDialog();
					waitingVolumeId = null;
				}
			}
			
			// Runs for every download, awaited or not; a matched download has already closed the
			// dialog, so the refresh observer reloads only the header.
			onRefreshSuccess.onNotification(notification);
			refreshWeeklyBonusBadge();
		}
	};

	
	private Observer onVolumeDownloadFailure = new Observer()
	{
		public void onNotification(Notification notification) {

			String volumeId = (String)notification.getUserInfo().get("productId");
			
			// only process notifications with selected volumeId,  
			if (volumeId.equals(waitingVolumeId))
			{
				if (isShowingWaitDialog())
				{
					// As with refresh failures, the mere presence of "cancelled" suppresses the
					// alert.
					boolean wasDownloadCancelled = notification.getUserInfo().get("cancelled") != null; 
					if (!wasDownloadCancelled)
					{
					    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenVolumesListActivity.this);
					    alertDialogBuilder
					        .setTitle(R.string.GenErrorAlertTitle)
					        .setMessage((String)notification.getUserInfo().get("error"))
					        .setCancelable(false)
					        .setPositiveButton(R.string.GenButtonTitleOk, null);
					
					    AlertDialog alertDialog = alertDialogBuilder.create();
					    alertDialog.show();				    
					}
										
					hideWaitDialog();
					// Cleared so a repeated notification for this volume cannot act twice.
					waitingVolumeId = null;
				}
			}
		}
	};
	

	private Observer onRefreshSuccess = new Observer()
	{
		public void onNotification(Notification notification) {

			GenVolumesListFragment volumesListFragment = getMainFragment();
			if (volumesListFragment != null)
			{
				// An open dialog means a full refresh was awaited, so the whole table reloads and
				// the dialog closes; otherwise only the header is reloaded.
				if (isShowingWaitDialog())
				{
					volumesListFragment.reloadVolumesTable();
					hideWaitDialog();
				}
				else
				{
					volumesListFragment.reloadVolumesHeader();
				}
			}
		}
	};	
	
	private Observer onVolumesUpdated = new Observer()
	{
		@Override
		public void onNotification(Notification notification)
		{
			GenVolumesListFragment volumesListFragment = getMainFragment();
			if (volumesListFragment != null)
			{
				volumesListFragment.reloadVolumesTable();
			}
			// Rebuilds the menu so Now Solving matches the playing puzzle after a volume change.
			invalidateOptionsMenu();		
		}		
	};
	
	private Observer onVolumeMetadataUpdate = new Observer()
	{
		public void onNotification(Notification notification) {

			String volumeId = (String)notification.getUserInfo().get("productId");

	    	// only process notifications with selected volumeId,  
	    	if (isShowingWaitDialog() && 
	    		volumeId.equals(waitingVolumeId) &&
	    		(!GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volumeId)))
			{
			    hideWaitDialog();
			    waitingVolumeId = null;
			    
			    // The notification's name tells the failure case from success, since both share
			    // this observer.
			    if (notification.getName().equals("systemProductUpdateFailure"))
			    {
				    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GenVolumesListActivity.this);
				    alertDialogBuilder
				        .setTitle(R.string.GenErrorAlertTitle)
				        .setMessage(R.string.GenVolumeDataRefreshErrorMessage)
				        .setCancelable(false)
				        .setPositiveButton(R.string.GenButtonTitleOk, null);
				
				    AlertDialog alertDialog = alertDialogBuilder.create();
				    alertDialog.show();
			    }
			
			    // Both registrations from synchronizeVolume are removed, so the next synchronize
			    // starts with a single registration.
			    GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate, "systemProductUpdateSuccess", null);
			    GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate, "systemProductUpdateFailure", null);
			}
		}
	};

	private Observer onConfigUpdated = new Observer()
	{
		// reload the mobile news shown in the bonus puzzles list
		public void onNotification(Notification notification) {
			
			FragmentManager fm = getSupportFragmentManager();

			GenPuzzlesBonusListFragment bonusListFragment = (GenPuzzlesBonusListFragment)fm.findFragmentByTag("puzzlesListBonusFragment"); 
			
			// The bonus list only shows news when in the side pane, and it may not exist yet.
			if (GenVolumesListActivity.this.multipane && 
				bonusListFragment != null)
			{
				bonusListFragment.reloadMobileNews();
			}
		}
	};

	private void unhideVolume(String volumeId)
	{
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		
		// Mirrors hideVolume: the family is updated first, then the list fragment restores the
		// volume's row.
		GenVolumesManager.getSharedManager().getFamily().unhideVolume(volume.getVolumeId());
				
		GenVolumesListFragment volumesListFragment = getMainFragment(); 
		if (volumesListFragment != null)
		{
    		volumesListFragment.unhideVolume(volumeId);
		}
	}
}

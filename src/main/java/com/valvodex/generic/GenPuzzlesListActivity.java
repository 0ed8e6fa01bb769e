package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valvodex.generic.GenNotificationCenter.Observer;

/**
 * Single-pane host of one volume's puzzles: GenPuzzlesListFragment, or GenPuzzlesBonusListFragment
 * for the weekly bonus volume. The volume comes from the "selectedVolumeId" extra; without it (up
 * navigation from the puzzle screen starts this screen bare) the current volume is shown.
 */
public class GenPuzzlesListActivity extends GenericActivity
	implements GenPuzzlesListFragment.PuzzlesListFragmentListener,
			   GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener
{
	private String volumeId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_puzzles_list);
		setCustomActionBar(R.layout.activity_puzzles_list_action_bar);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			volumeId = extras.getString(GenPuzzlesListFragment.SELECTED_VOLUME_ID);
		}
		if (volumeId == null)
		{
			volumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
		}

		// After a restore the fragment manager re-adds the saved fragment.
		if (savedInstanceState != null)
		{
			return;
		}

		Fragment puzzlesListFragment;
		String tag;
		if (isBonusVolume())
		{
			puzzlesListFragment = (GenPuzzlesBonusListFragment)GenericApplication.createConcreteObject(GenPuzzlesBonusListFragment.class, null);
			tag = "puzzlesListBonusFragment";
		}
		else
		{
			puzzlesListFragment = (GenPuzzlesListFragment)GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
			tag = "puzzlesListFragment";
		}

		Bundle arguments = (extras != null) ? extras : new Bundle();
		// Single pane: the list carries its own help and settings buttons.
		arguments.putBoolean(GenPuzzlesListFragment.NEED_ACTION_BUTTONS, true);
		arguments.putString(GenPuzzlesListFragment.SELECTED_VOLUME_ID, volumeId);
		puzzlesListFragment.setArguments(arguments);

		getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.fragment_main, puzzlesListFragment, tag)
			.commit();
	}

	private boolean isBonusVolume()
	{
		return (volumeId != null) && volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
	}

	/**
	 * The bonus screen follows the volume that the catalog flags as bonus: a catalog that its update
	 * fetched may name another one than the screen was opened with.
	 */
	private String getVolumeId()
	{
		String bonusVolumeId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
		boolean bonus = getSupportFragmentManager().findFragmentByTag("puzzlesListBonusFragment") != null;
		return (bonus && bonusVolumeId != null) ? bonusVolumeId : volumeId;
	}

	@Override
	public void onHelpSelected()
	{
		Class<?> helpActivity = GenericApplication.getConcreteClass(GenHelpActivity.class);
		Intent intent = new Intent(this, helpActivity);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

	/**
	 * The puzzle becomes the current one (the regular list has already done so) and opens.
	 */
	@Override
	public void onPuzzleSelected(String puzzleId)
	{
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		volumesManager.setCurrentVolumeId(getVolumeId());
		volumesManager.setCurrentPuzzleId(puzzleId);

		Intent intent = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Downloads the bonus volume's latest puzzles. As in the volumes list, the wait dialog is the
	 * busy flag: a second request while it shows is dropped.
	 */
	@Override
	public void onPuzzlesUpdateSelected(String volumeId)
	{
		if (isShowingWaitDialog())
		{
			return;
		}

		showWaitDialog(R.string.GenActivityMessageDownloading);
		GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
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
	protected void onStart()
	{
		// Added here and removed in onStop, as in the volumes list.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);

		super.onStop();
	}

	/**
	 * Only a download this screen waits for counts: the bonus list is reloaded, then the dialog
	 * hidden.
	 */
	private final Observer onVolumeDownloadSuccess = notification -> {
		String productId = (String)notification.getUserInfo().get("productId");
		if (isShowingWaitDialog() && productId.equals(getVolumeId()))
		{
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag("puzzlesListBonusFragment");
			if (fragment != null)
			{
				((GenPuzzlesBonusListFragment)fragment).reloadPuzzleTable();
			}
			hideWaitDialog();
		}
	};

	/**
	 * Any "cancelled" entry suppresses the error alert; the dialog is hidden in either case.
	 */
	private final Observer onVolumeDownloadFailure = notification -> {
		String productId = (String)notification.getUserInfo().get("productId");
		if (isShowingWaitDialog() && productId.equals(getVolumeId()))
		{
			boolean cancelled = notification.getUserInfo().get("cancelled") != null;
			if (!cancelled)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.GenErrorAlertTitle)
					.setMessage((String)notification.getUserInfo().get("error"))
					.setCancelable(false)
					.setPositiveButton(R.string.GenButtonTitleOk, null);
				builder.create().show();
			}

			hideWaitDialog();
		}
	};
}

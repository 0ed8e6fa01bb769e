/*
 * Shows one volume's details by hosting GenVolumeInfoFragment and carries out the actions the
 * fragment requests through VolumeInfoFragmentListener: opening the puzzle list, downloading,
 * purchasing, synchronizing or unhiding. onCreate first makes the intent's volume the current one
 * in GenVolumesManager, and the notification observers compare product ids against that current
 * id. Download, purchase and synchronize requests show a wait dialog and hand off to
 * GenInAppPurchaseManager. Observers registered between onStart and onStop then hide that dialog,
 * open the puzzle list or show an error when the manager posts its results.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class GenVolumeInfoActivity extends GenericActivity implements GenVolumeInfoFragment.VolumeInfoFragmentListener {

	private void downloadVolume(String volumeId) {
		// A visible wait dialog means a request is already in flight, so repeated taps are ignored
		// rather than starting a second request.
		if (isShowingWaitDialog()) return;
		showWaitDialog(R.string.GenActivityMessageDownloading);
		// The result comes back as a systemProductDownloadSuccess or systemProductDownloadFailure
		// notification handled below.
		GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
	}

	private void purchaseVolume(String volumeId) {
		if (isShowingWaitDialog()) return;
		showWaitDialog(R.string.GenActivityMessagePleaseWait);
		GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
	}

	private void showVolumePuzzles(String volumeId) {
		Intent intent = new Intent(this, GenPuzzlesListActivity.class);
		// The puzzle list receives the id under the same key this activity reads from its own
		// extras in onCreate.
		intent.putExtra(GenVolumeInfoFragment.SELECTED_VOLUME_ID, volumeId);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
	}

	private void synchronizeVolume(String volumeId) {
		if (isShowingWaitDialog()) return;
		showWaitDialog(R.string.GenActivityMessagePleaseWait);
		GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
	}

	private void unhideVolume(String volumeId) {
		// Runs synchronously with no wait dialog; the fragment recomputes its button right after
		// requesting this.
		GenVolumesManager.getSharedManager().getFamily().unhideVolume(volumeId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_volume_info);
		setCustomActionBar(R.layout.activity_volume_info_action_bar);

		// Display badge in action bar with number of other volumes in the family.
		{
			// For example, a count of 3 shows the badge with "3", while 0 hides it with INVISIBLE,
			// which keeps its space in the action bar.
			int volumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
			TextView badgeView = getActionBar().getCustomView().findViewById(R.id.backBadge);
			badgeView.setText(String.format("%d", volumesCount));
			badgeView.setVisibility(volumesCount > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		// Update selected volume.
		String selectedVolumeId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			selectedVolumeId = extras.getString(GenVolumeInfoFragment.SELECTED_VOLUME_ID);
		// Without an id in the extras, the manager's existing current volume is kept.
		if (selectedVolumeId != null)
			GenVolumesManager.getSharedManager().setCurrentVolumeId(selectedVolumeId);

		// Synchronize selected volume if it is pending.
		GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
		// A pending volume's state is refreshed every time the screen is created, including after
		// a restore.
		if (currentVolume != null && currentVolume.getIsPending()) {
			GenInAppPurchaseManager.getSharedManager().updateProductState(currentVolume.getVolumeId());
		}

		// Check that the activity is using the layout version with the fragment_main container
		if (findViewById(R.id.fragment_main) != null) {
			// However, if we're being restored from a previous state,
			// then we don't need to do anything and should return or else
			// we could end up with overlapping fragments.
			if (savedInstanceState != null) {
				// The badge, current volume and pending refresh above still run on restore; only
				// fragment creation is skipped, because the fragment manager re-adds the saved
				// fragment.
				return;
			}
			// Create an instance of GenVolumeInfoFragment
			GenVolumeInfoFragment firstFragment = new GenVolumeInfoFragment();
			// In case this activity was started with special instructions from an Intent,
			// pass the Intent's extras to the fragment as arguments
			firstFragment.setArguments(getIntent().getExtras());
			// Add the fragment to the 'fragment_main' container
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, firstFragment, "volumeInfoFragment").commit();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);

        // Disable actionbutton_nowsolving button if no puzzle is being played.
        if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null) {
            // The item stays in the menu but is blanked and disabled; onVolumesUpdated invalidates
            // the menu so this check runs again.
            MenuItem menuitem = menu.findItem(R.id.actionbutton_nowsolving);
            menuitem.setEnabled(false);
            menuitem.setTitle("");
        }

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            // The "nowsolving" button.
	            case R.id.actionbutton_nowsolving:
	                onNowSolving();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }

	@Override
	protected void onStart() {
		// The observers are final fields, so the same instances can be passed to removeObserver in
		// onStop; results posted while the activity is stopped are not handled here.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);

		super.onStop();
	}

	@Override
	public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
		switch (action) {
			case Open:
				showVolumePuzzles(volumeId);
				break;
			case Download:
				downloadVolume(volumeId);
				break;
			case Purchase:
				purchaseVolume(volumeId);
				break;
			case Synchronize:
				synchronizeVolume(volumeId);
				break;
			case Unhide:
				unhideVolume(volumeId);
				break;
			default:
				break;
		}
	}

	private final GenNotificationCenter.Observer onVolumePurchaseSuccess = notification -> {
        String productId = (String)notification.getUserInfo().get("productId");
        // Reacts only to the volume this screen shows; "cancelled" is parsed as text, so a missing
        // key or any value other than "true" counts as success.
        if (productId.equals(GenVolumesManager.getSharedManager().getCurrentVolumeId())) {
            String cancelledStr = (String)notification.getUserInfo().get("cancelled");
            boolean cancelled = Boolean.parseBoolean(cancelledStr);
            boolean success = !cancelled;

            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            // A pending purchase ends the wait; an uncancelled, non-pending one keeps or shows the
            // wait dialog so a later download result can close it; a cancelled one hides it.
            if (volume.getIsPending()) {
                hideWaitDialog();
            }
            else if (!isShowingWaitDialog() && success) {
                showWaitDialog(R.string.GenActivityMessagePleaseWait);
            }
            else if (isShowingWaitDialog() && !success) {
                hideWaitDialog();
            }
        }
    };

    private final GenNotificationCenter.Observer onVolumeDownloadSuccess = notification -> {
    	String productId = (String)notification.getUserInfo().get("productId");
        String selectedId = GenVolumesManager.getSharedManager().getCurrentVolumeId();

        // The dialog check limits this to a download this screen is waiting on; the puzzle list is
        // opened before the dialog is hidden.
        if (isShowingWaitDialog() && productId.equals(selectedId)) {
            showVolumePuzzles(productId);
            hideWaitDialog();
        }
    };

    private final GenNotificationCenter.Observer onVolumeDownloadFailure = notification -> {
		String productId = (String)notification.getUserInfo().get("productId");
		String selectedId = GenVolumesManager.getSharedManager().getCurrentVolumeId();

		if (isShowingWaitDialog() && productId.equals(selectedId)) {
			// Here cancellation is signalled by the key's presence, so any non-null value, even
			// the text "false", suppresses the alert.
			boolean cancelled = notification.getUserInfo().get("cancelled") != null;
			if (!cancelled) {
				// Not cancelable and with no button handler, the alert simply closes on OK.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.GenErrorAlertTitle)
						.setMessage((String) notification.getUserInfo().get("error"))
						.setCancelable(false)
						.setPositiveButton(R.string.GenButtonTitleOk, null);
				AlertDialog alert = builder.create();
				alert.show();
			}

			hideWaitDialog();
		}
	};

	/**
	 * Rebuilding the menu makes onCreateOptionsMenu re-check whether a puzzle is being played.
	 */
	private final GenNotificationCenter.Observer onVolumesUpdated = notification -> invalidateOptionsMenu();
}

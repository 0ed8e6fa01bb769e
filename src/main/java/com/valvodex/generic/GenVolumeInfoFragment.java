/*
 * Renders one volume's thumbnail, name, tablet warning, description and puzzle contents, plus one
 * action button whose label, enabled state and click handler follow the volume's state. Clicks are
 * reported to the host through VolumeInfoFragmentListener, except the pending button, which asks
 * GenInAppPurchaseManager directly to refresh the product's state. The volume is resolved once in
 * onCreateView and kept in a field that every handler reads. Observers redraw the button after
 * purchase or download-failure notifications, and the info, thumbnail and spinner after metadata
 * updates; metadata observers live from onCreateView to onDestroyView, the others from onStart to
 * onStop.
 */
package com.valvodex.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class GenVolumeInfoFragment extends Fragment {

	/**
	 * Key for both the intent extra and the fragment argument holding the id of the volume to
	 * show; the activity and the puzzle list use it too.
	 */
	public static final String SELECTED_VOLUME_ID = "selectedVolumeId";

	// Interfaces.

	public interface VolumeInfoFragmentListener {
		/**
		 * Receives the volume id together with the action chosen from the button's current state.
		 */
		void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
	}

	// Members.

	private VolumeInfoFragmentListener listener;
	/**
	 * Set in onCreateView and read by every click listener and observer; notifications do not
	 * replace it, so later state is read from this same object.
	 */
	private GenVolumesManager.Volume volume;

	// Fragment.

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			listener = (VolumeInfoFragmentListener)context;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the host, so a host lacking the interface fails at
			// attach time rather than on the first click.
			throw new ClassCastException(context.toString() + " must implement GenVolumeInfoFragment.VolumeInfoFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Use layout file to create view.
		View view = inflater.inflate(R.layout.fragment_volume_info, container, false);

		// Retrieve selected volume.
		String selectedVolumeId = getArguments().getString(SELECTED_VOLUME_ID);
		// An explicit argument id wins; otherwise the manager's current volume is shown, which the
		// activity sets from the same extras before adding this fragment.
		volume = selectedVolumeId != null ? GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId) : GenVolumesManager.getSharedManager().getCurrentVolume();

		// Setup thumbnail image.
		ImageView imageView = view.findViewById(R.id.thumbnailImage);
		Bitmap imageBitmap = volume.getLargeThumbnail();
		// Falls back to the bundled placeholder when the volume has no large thumbnail.
		if (imageBitmap != null)
			imageView.setImageBitmap(imageBitmap);
		else
			imageView.setImageResource(R.drawable.thumbnail_puzzles);

		// Setup refresh spinner.
		boolean updating = isVolumeMetadataUpdating();
		ProgressBar refreshSpinner = view.findViewById(R.id.refreshSpinner);
		// INVISIBLE rather than GONE keeps the spinner's space reserved while it is hidden.
		if (updating) refreshSpinner.setVisibility(View.VISIBLE);
		else refreshSpinner.setVisibility(View.INVISIBLE);

		// Setup labels.
		((TextView)view.findViewById(R.id.titleLabel)).setText(volume.getName());
		// The warning shows for any tablet-only volume, while the button logic also checks the
		// device type.
		view.findViewById(R.id.tabletWarningLabel).setVisibility(volume.getTabletOnly() ? View.VISIBLE : View.GONE);

		// Update buttons and info.
		updateDownloadButton(view);
		updateInfo(view);

		// Start listening to updates.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateBegin", null, onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Stop listening to updates.
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		// Start listening to updates.
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onVolumesUpdated);
		// Download failures go to the same handler, which recomputes the button from the volume's
		// current state.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onPurchaseUpdated);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onPurchaseUpdated);

		super.onStart();
	}

	@Override
	public void onStop() {
		// Stop listening to updates.
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().removeObserver(onPurchaseUpdated);

		super.onStop();
	}

	// Observers and listeners.

	private boolean isVolumeMetadataUpdating() {
		return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volume.getVolumeId());
	}

	private void updateDownloadButton(View view) {
		String buttonTitle;
		boolean enableButton;
		View.OnClickListener buttonOnClick;

		// Check if volume is tablet only for a non tablet device.
		boolean tabletOnly = volume.getTabletOnly() && GenAppUtils.getDeviceType() != GenAppUtils.DEVICE_TABLET;

		// Branches are tested in priority order, so a hidden volume shows Unhide even when it is
		// also missing, pending or purchased.
		if (volume.getIsHidden()) {
			buttonTitle = getString(R.string.GenButtonTitleUnhide);
			enableButton = true;
			buttonOnClick = onUnhideClickListener;
		} else if (volume.getIsMissing()) {
			buttonTitle = getString(R.string.GenButtonTitleDownload);
			// Download, pending and purchase all need non-empty puzzle info; for example a missing
			// volume whose info is null or "" shows Download but disabled.
			enableButton = !tabletOnly && volume.getPuzzlesInfo() != null && volume.getPuzzlesInfo().length() > 0;
			buttonOnClick = onDownloadClickListener;
		} else if (volume.getIsPending()) {
			buttonTitle = getString(R.string.GenButtonTitlePending);
			enableButton = !tabletOnly && volume.getPuzzlesInfo() != null && volume.getPuzzlesInfo().length() > 0;
			buttonOnClick = onPendingClickListener;
		} else if (volume.getIsPurchased()) {
			buttonTitle = getString(R.string.GenButtonTitleOpen);
			// Opening a purchased volume needs only the device check, not puzzle info.
			enableButton = !tabletOnly;
			buttonOnClick = onOpenClickListener;
		} else {
			buttonTitle = !volume.getIsPending() ? volume.getPrice() : getString(R.string.GenButtonTitlePending);
			enableButton = !tabletOnly && volume.getPuzzlesInfo() != null && volume.getPuzzlesInfo().length() > 0;
			buttonOnClick = onPurchaseClickListener;
		}

		Button button = view.findViewById(R.id.buyButton);
		button.setText(buttonTitle);
		button.setEnabled(enableButton);
		// The selected state is set only for missing volumes, giving the download button its own
		// look.
		button.setSelected(volume.getIsMissing());
		// A disabled button gets no new listener; one set by an earlier call stays attached but
		// cannot fire while disabled.
		if (button.isEnabled())
			button.setOnClickListener(buttonOnClick);
	}

	private void updateInfo(View view) {
		// Description.
		TextView descriptionLabel = view.findViewById(R.id.volumeDescriptionTextView);
		descriptionLabel.setText(volume.getInfo());

		// Content.
		TextView contentLabel = view.findViewById(R.id.volumeContentTextView);
		TextView noContentLabel = view.findViewById(R.id.volumeNoContentTextView);
		String puzzlesInfo = volume.getPuzzlesInfo();

		// Display message for downloading data now.
		boolean hasPuzzlesInfo = puzzlesInfo != null && puzzlesInfo.length() > 0;
		// Three states: info present is shown; no info while metadata is downloading shows the
		// no-content message; otherwise both labels are gone.
		if (hasPuzzlesInfo) {
			contentLabel.setText(puzzlesInfo);
			contentLabel.setVisibility(View.VISIBLE);
			noContentLabel.setVisibility(View.GONE);
		} else if (GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volume.getVolumeId())) {
			contentLabel.setVisibility(View.GONE);
			noContentLabel.setVisibility(View.VISIBLE);
		} else {
			contentLabel.setVisibility(View.GONE);
			noContentLabel.setVisibility(View.GONE);
		}
	}

	private final View.OnClickListener onUnhideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Unhide);
			// The activity unhides synchronously, so recomputing now shows the volume's next state
			// without waiting for a notification.
			updateDownloadButton(getView());
		}
	};

	private final View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Download);
		}
	};

	private final View.OnClickListener onPendingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Bypasses the activity, so no wait dialog is shown for this request.
			GenInAppPurchaseManager.getSharedManager().updateProductState(volume.getVolumeId());
		}
	};

	private final View.OnClickListener onPurchaseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Purchase);
		}
	};

	private final View.OnClickListener onOpenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Open);
		}
	};

	private final GenNotificationCenter.Observer onPurchaseUpdated = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			// Get product.
			String productId = (String)notification.getUserInfo().get("productId");
			// Ignores other products, and notifications arriving while the view is absent, since
			// updateDownloadButton needs it.
			if (productId.equals(volume.getVolumeId()) && getView() != null) {
				// Update button.
				updateDownloadButton(getView());
			}
		}
	};

	private final GenNotificationCenter.Observer onVolumesUpdated = notification -> {
	};

	private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
            // Without a view there are no labels or spinner to update.
            if (getView() == null) {
                return;
            }

            // Only the success notification refreshes info, button and thumbnail; begin and
            // failure reach only the spinner update.
            boolean isSuccess = notification.getName().equals("systemProductUpdateSuccess");
            String productId = (String)notification.getUserInfo().get("productId");

            if (productId.equals(volume.getVolumeId())) {
                if (isSuccess) {
                    updateInfo(getView());
                    updateDownloadButton(getView());

                    // Update volume's thumbnail.
                    ImageView imageView = getView().findViewById(R.id.thumbnailImage);
                    Bitmap imageBitmap = volume.getLargeThumbnail();
                    if (imageBitmap != null)
                        imageView.setImageBitmap(imageBitmap);
                    else
                        imageView.setImageResource(R.drawable.thumbnail_puzzles);
                }

                // Update refresh spinner.
                ProgressBar refreshSpinner = getView().findViewById(R.id.refreshSpinner);
                // Visibility follows what the purchase manager reports at this moment rather than
                // the notification's name.
                if (isVolumeMetadataUpdating()) refreshSpinner.setVisibility(View.VISIBLE);
                else refreshSpinner.setVisibility(View.INVISIBLE);
            }
		}
	};
}

/*
 * Shows the volumes of the current family as a swipeable list, with a header row that filters
 * hidden, unhidden or all volumes, and passes user choices to the hosting activity through
 * VolumesListFragmentListener. dataAll holds every volume, data holds the filtered subset shown
 * after the single header row, and selectedVolumeId with checkState decides which cell is
 * highlighted and reported. Missing thumbnails, puzzle info and indexes are fetched lazily:
 * visible cells when scrolling stops, then one more volume each time a product update notification
 * arrives, so downloads chain through the family. The scroll position is saved to shared
 * preferences on pause and restored on resume.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The hosting activity must implement VolumesListFragmentListener; onAttach fails otherwise.
 * Observers are registered in onCreateView and removed in onDestroyView, so each handler checks
 * getView() before touching views.
 */
public class GenVolumesListFragment extends Fragment {

    // Public constants

    public static final String NEED_CHECK_STATE = "needCheckState";

    // Public data
    public static interface VolumesListFragmentListener {
        /**
         * The fragment never acts on these itself: hide, unhide, refresh and restart all go out as
         * onVolumeSelected actions, and the host is expected to call back into hideVolume,
         * unhideVolume or reloadVolumesTable.
         */
        public void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
        public void onSortSelected();
        public void onRefreshSelected();
        public void onSettingsSelected();
        public void onHelpSelected();
    }

    // Private data

    private GenNotificationCenter.Observer onNetworkChanged = new GenNotificationCenter.Observer() {
        // Acts only when the network becomes reachable; a change to unreachable leaves the list as
        // it is.
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            if (GenNetworkManager.getSharedManager().isReachable()) {
                if (getView() == null) return;
                // Metadata fetches are deferred while the list scrolls; VolumeScrollListener
                // starts them once scrolling goes idle.
                if (!GenVolumesListFragment.this.isScrolling) {
                    updateVisibleVolumeCellsMetadata();
                }
                // The header spinner mirrors whether the purchase manager is still downloading any
                // product data.
                ProgressBar spinnerBar = getView().findViewById(R.id.refreshSpinner);
                if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
                    spinnerBar.setVisibility(View.VISIBLE);
                } else {
                    spinnerBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Shared by the begin, success and failure product update notifications, so every state change
     * of a download redraws that volume's cell and its spinner.
     */
    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            if (getView() == null) return;
            String volumeId = (String) notification.getUserInfo().get("productId");
            reloadVolumeCell(volumeId);
            ProgressBar spinnerBar = getView().findViewById(R.id.refreshSpinner);
            if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
                spinnerBar.setVisibility(View.VISIBLE);
            } else {
                spinnerBar.setVisibility(View.INVISIBLE);
            }
            // A begin notification must not start another download, only a finished one does; this
            // keeps one chain of fetches moving, each completion triggering the next missing
            // volume, and no new fetch starts for a volume still downloading.
            if (!notification.getName().equals("systemProductUpdateBegin") &&
                    !GenVolumesListFragment.this.isScrolling &&
                    !isVolumeCellMetadataUpdating(volumeId)) {
                // Visible cells take priority over the background walk through the rest of the
                // family.
                if (needUpdateVisibleVolumeCellsMetadata()) {
                    updateVisibleVolumeCellsMetadata();
                } else {
                    updateNextVolumeCellMetadata(volumeId);
                }
            }
        }
    };

    private class VolumeScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Any state other than idle (dragging or settling) counts as scrolling, which suspends
            // metadata fetches started from notifications and table reloads.
            isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
            if (!isScrolling) {
                updateVisibleVolumeCellsMetadata();
            }
        }
    }

    private class VolumeSwipeListener implements SwipeMenuRecyclerView.OnSwipeListener {
        @Override
        public void onSwipeStart(int position) {
            // Position 0 is the filter header, which has no swipe menu.
            if (position < volumesAdapter.getHeadersCount()) return;
            SwipeMenuLayout cell = (SwipeMenuLayout) GenVolumesListFragment.this.recyclerView.findViewHolderForAdapterPosition(position).itemView;
            // At swipe start a closed cell is about to open, so its content gets a plain white
            // background; an open cell is about to close and gets its normal list background back.
            if (!cell.isOpen()) {
                cell.getContentView().setBackgroundColor(Color.WHITE);
            } else {
                cell.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
            }
        }

        @Override
        public void onSwipeEnd(int position) {
            if (position < volumesAdapter.getHeadersCount()) return;
            SwipeMenuLayout cell = (SwipeMenuLayout) GenVolumesListFragment.this.recyclerView.findViewHolderForAdapterPosition(position).itemView;
            // At swipe end the final state decides: white while the menu stays open, the normal
            // background once closed.
            if (cell.isOpen()) {
                cell.getContentView().setBackgroundColor(Color.WHITE);
            } else {
                cell.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
            }
        }
    }

    /**
     * Holds the segmented filter control; its radio button ids double as the values stored in
     * dataFilter.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public RadioGroup segmentedControlFilter;

        public Button filterHiddenButton;

        public Button filterUnhiddenButton;

        public Button filterAllButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            segmentedControlFilter = itemView.findViewById(R.id.segmentedControlFilter);
            filterHiddenButton = segmentedControlFilter.findViewById(R.id.filterHiddenButton);
            filterUnhiddenButton = segmentedControlFilter.findViewById(R.id.filterUnhiddenButton);
            filterAllButton = segmentedControlFilter.findViewById(R.id.filterAllButton);
        }

        /**
         * Calling check() here fires the adapter's onCheckedChanged; the adapter's isBinding flag
         * keeps that echo from reloading the data. The all count is the sum, for example 3 hidden
         * and 7 unhidden gives 10.
         */
        public void bind(int hiddenCount, int unhiddenCount) {
            segmentedControlFilter.check(dataFilter);
            filterHiddenButton.setText(getString(R.string.GenVolumeFilterLabelHidden, hiddenCount));
            filterUnhiddenButton.setText(getString(R.string.GenVolumeFilterLabelNotHidden, unhiddenCount));
            filterAllButton.setText(getString(R.string.GenVolumeFilterLabelAll, hiddenCount + unhiddenCount));
        }
    }

    private class VolumeViewHolder extends RecyclerView.ViewHolder {
        private ImageView ribbonImage;

        private TextView titleLabel;

        private TextView countLabel;

        private TextView priceLabel;

        private ImageView thumbnailImage;

        private ImageView overlayImage;

        private ProgressBar spinnerBar;

        private ImageView downloadImage;

        private ImageButton infoButton;

        private ImageView hiddenImage;

        private View hideButton;

        private View unhideButton;

        private View moreButton;

        /**
         * Reads the fragment's SwipeMenuRecyclerView interpolators, so the fragment's recyclerView
         * must already be set, which onCreateView does before any holder is created.
         */
        public VolumeViewHolder(View itemView) {
            super(itemView);
            SwipeMenuLayout layout = (SwipeMenuLayout) itemView;
            titleLabel = itemView.findViewById(R.id.titleLabel);
            countLabel = itemView.findViewById(R.id.countLabel);
            priceLabel = itemView.findViewById(R.id.priceLabel);
            thumbnailImage = itemView.findViewById(R.id.thumbnailImage);
            overlayImage = itemView.findViewById(R.id.thumbnailOverlayImage);
            spinnerBar = itemView.findViewById(R.id.refreshSpinner);
            downloadImage = itemView.findViewById(R.id.downloadButton);
            infoButton = itemView.findViewById(R.id.infoButton);
            ribbonImage = itemView.findViewById(R.id.ribbonImage);
            hiddenImage = itemView.findViewById(R.id.hiddenImage);

            layout.setSwipeEnable(true);
            layout.setSwipeDirection(SwipeMenuLayout.DIRECTION_LEFT);
            layout.setOpenInterpolator(recyclerView.getOpenInterpolator());
            layout.setCloseInterpolator(recyclerView.getCloseInterpolator());
            moreButton = itemView.findViewById(R.id.moreButton);
            hideButton = itemView.findViewById(R.id.hideButton);
            unhideButton = itemView.findViewById(R.id.unhideButton);
            // The more button uses the family colour at 60 percent opacity.
            moreButton.setBackgroundColor(GenGraphicUtils.opacityColorRes(R.color.family_color, 0.6f));
        }

        /**
         * Holders are recycled, so every view state and every click listener is reset on each bind
         * and captures the volume being bound now.
         */
        public void bind(GenVolumesManager.Volume volume) {
            titleLabel.setText(volume.getName());
            countLabel.setText(String.format(getString(R.string.GenVolumeCellLabelXPuzzlesSolvedFmt),
                    volume.getCompleted(), volume.getPuzzlesCount()));
            // Green only when every puzzle is solved and there is at least one: 12 of 12 is green,
            // 0 of 0 and 5 of 12 stay grey.
            if (volume.getPuzzlesCount() == volume.getCompleted() && volume.getCompleted() != 0) {
                countLabel.setTextColor(0xFF00A000);
            } else {
                countLabel.setTextColor(0xFF555555);
            }
            priceLabel.setText(volume.getPrice());
            if (volume.getSmallThumbnail() != null) {
                thumbnailImage.setImageBitmap(volume.getSmallThumbnail());
            }
            else {
                thumbnailImage.setImageResource(R.drawable.thumbnail_library);
            }
            // The per-cell spinner shows while this volume's metadata is downloading; the update
            // notifications reload the cell to switch it off.
            if (isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                spinnerBar.setVisibility(View.VISIBLE);
            } else {
                spinnerBar.setVisibility(View.INVISIBLE);
            }
            if (volume.getIsFree()) {
                overlayImage.setImageResource(R.drawable.overlay_free);
            }
            else if (volume.getTabletOnly()) {
                overlayImage.setImageResource(R.drawable.overlay_tab);
            }
            else {
                overlayImage.setImageBitmap(null);
            }
            // Cell states are checked in priority order: hidden, then missing content, then not
            // purchased, then purchased. A hidden volume still shows the download icon when
            // missing and the price when neither purchased nor free.
            if (volume.getIsHidden()) {
                downloadImage.setVisibility(volume.getIsMissing() ? View.VISIBLE : View.INVISIBLE);
                priceLabel.setVisibility((volume.getIsPurchased() || volume.getIsFree()) ? View.INVISIBLE : View.VISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.VISIBLE);
            }
            else if (volume.getIsMissing()) {
                downloadImage.setVisibility(View.VISIBLE);
                priceLabel.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
            }
            else if (!volume.getIsPurchased()) {
                downloadImage.setVisibility(View.INVISIBLE);
                priceLabel.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                // The new ribbon appears only for a new volume inside a family that is not itself
                // new.
                ribbonImage.setVisibility((volume.getIsNew() && !GenVolumesManager.getSharedManager().getFamily().isNew()) ? View.VISIBLE : View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
            }
            else {
                downloadImage.setVisibility(View.INVISIBLE);
                priceLabel.setVisibility(View.INVISIBLE);
                // The info button is offered only for purchased volumes with non-empty info text.
                infoButton.setVisibility((volume.getInfo().length() > 0) ? View.VISIBLE : View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.INVISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old selection is kept so both its cell and the new one are rebound
                        // and the highlight moves; setSelectedVolume changes only the id and
                        // filter, not the list.
                        listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Info);
                        String volumeId = selectedVolumeId;
                        setSelectedVolume(volume.getVolumeId());
                        reloadVolumeCell(volumeId);
                        reloadVolumeCell(volume.getVolumeId());
                    }
                });
                infoButton.setFocusable(false);
                infoButton.setFocusableInTouchMode(false);
            }
            // With checkState off, selected state is left untouched by bind.
            if (checkState) {
                boolean selected = volume.getVolumeId().equals(selectedVolumeId);
                itemView.setSelected(selected);
            }

            // The swipe menu offers exactly one of hide or unhide, matching the volume's current
            // state.
            hideButton.setVisibility(volume.getIsHidden() ? View.GONE : View.VISIBLE);
            unhideButton.setVisibility(volume.getIsHidden() ? View.VISIBLE : View.GONE);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item views are not long-clickable, so this button is the way the context
                    // menu opens; it goes through the adapter's onCreateContextMenu.
                    GenVolumesListFragment.this.getActivity().openContextMenu(itemView);
                }
            });
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideVolumeAction(volume.getVolumeId());
                }
            });
            unhideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unhideVolumeAction(volume.getVolumeId());
                }
            });
        }
    }

    /**
     * Lays out one header row followed by the volumes in data, and doubles as click, filter change
     * and context menu listener for the views it creates.
     */
    private class VolumeArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, View.OnCreateContextMenuListener {

        private LayoutInflater inflater;

        public static final int HEADER_VIEW_TYPE = 1;
        public static final int ITEM_VIEW_TYPE = 2;

        /**
         * True while onBindViewHolder runs, so radio group changes caused by binding are told
         * apart from user taps.
         */
        private boolean isBinding;

        private RecyclerView recyclerView;

        /**
         * Adapter position of the row whose context menu was last built, read back by
         * onContextItemSelected.
         */
        private int contextItemPosition;

        public VolumeArrayAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Stable ids let RecyclerView keep cell views matched to volumes across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        /**
         * Exactly one header row; all positions in data are offset by this count.
         */
        public int getHeadersCount() {
            return 1;
        }

        public int getContextItemPosition() {
            return contextItemPosition;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Keeps the parent list so click handlers can map views back to adapter positions.
            this.recyclerView = (RecyclerView)parent;
            if (viewType == HEADER_VIEW_TYPE) {
                View view = inflater.inflate(R.layout.activity_volumes_list_header_item, recyclerView, false);
                holder = new HeaderViewHolder(view);
                ((HeaderViewHolder)holder).segmentedControlFilter.setOnCheckedChangeListener(this);
            }
            else {
                View view = inflater.inflate(R.layout.activity_volumes_list_swipe_item, recyclerView, false);
                holder = new VolumeViewHolder(view);
                view.setOnClickListener(this);
                view.setOnCreateContextMenuListener(this);
                // Long press is turned off; the context menu is still registered and is opened
                // from the more button.
                view.setLongClickable(false);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            isBinding = true;
            if (position < getHeadersCount()) {

                int hiddenCount = 0;
                int unhiddenCount = 0;

                // With a one-sided filter, data already holds one group and the other is the
                // remainder of dataAll; with all, hidden volumes must be counted. For example 10
                // volumes, filter hidden, data has 3: hidden 3, unhidden 7.
                if (dataFilter == R.id.filterHiddenButton) {
                    hiddenCount = data.size();
                    unhiddenCount = dataAll.size() - hiddenCount;
                }
                else if (dataFilter == R.id.filterUnhiddenButton) {
                    unhiddenCount = data.size();
                    hiddenCount = dataAll.size() - unhiddenCount;
                }
                else {
                    for (GenVolumesManager.Volume volume : dataAll) {
                        if (volume.getIsHidden()) {
                            hiddenCount++;
                        }
                    }
                    unhiddenCount = dataAll.size() - hiddenCount;
                }
                ((HeaderViewHolder)holder).bind(hiddenCount, unhiddenCount);
            }
            else {
                // Adapter positions are shifted by the header: position 1 is data index 0.
                GenVolumesManager.Volume volume = data.get(position - getHeadersCount());
                ((VolumeViewHolder)holder).bind(volume);
            }
            isBinding = false;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < getHeadersCount()) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return data.size() + getHeadersCount();
        }

        @Override
        public long getItemId(int position) {
            // The header always has id 0; a volume's id is its volume id's hash widened to long.
            return position < getHeadersCount() ? 0 : data.get(position - getHeadersCount()).getVolumeId().hashCode();
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The filter is stored even while binding, but the data is rebuilt only for real user
            // changes.
            dataFilter = checkedId;
            if (!isBinding) {
                reloadVolumesDataSource();
                // Current and selected volume should stay anyway.
                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getCurrentVolume();
                GenVolumesManager.Volume selectedVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);
                int volumeIndex = data.indexOf(volume);
                int selectedVolumeIndex = data.indexOf(selectedVolume);
                // Selection rules after refiltering: an empty list clears it; a selected volume
                // still present stays; otherwise the current volume is chosen if present, else the
                // first in the list. For example, selecting hidden while an unhidden volume is
                // both current and selected picks data index 0.
                if (data.size() == 0) {
                    selectedVolumeId = null;
                }
                else if (selectedVolumeIndex < 0) {
                    if (volumeIndex < 0) {
                        selectedVolumeId = data.get(0).getVolumeId();
                    }
                    else {
                        selectedVolumeId = volume.getVolumeId();
                    }
                }
                // The host is told about the resulting selection, which may be null when the
                // filter leaves no volumes.
                if (checkState) {
                    listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
                }
                this.notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View view) {
            Log.e("Volume list fragment onItemClick");
            int viewPosition = recyclerView.getChildAdapterPosition(view);
            // Taps on the header are ignored.
            if (viewPosition < getHeadersCount()) return;
            GenVolumesManager.Volume volume = data.get(viewPosition - getHeadersCount());
            // A tap makes the volume current in the shared manager as well as selected here, then
            // rebinds the old and new cells before notifying the listener.
            GenVolumesManager.getSharedManager().setCurrentVolumeId(volume.getVolumeId());
            String volumeId = selectedVolumeId;
            selectedVolumeId = volume.getVolumeId();
            reloadVolumeCell(volumeId);
            reloadVolumeCell(selectedVolumeId);
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextItemPosition = recyclerView.getChildAdapterPosition(v);
            // Rows before the header count have no volume and get no menu.
            GenVolumesManager.Volume volume = contextItemPosition < getHeadersCount() ? null : data.get(contextItemPosition - getHeadersCount());
            if (volume == null) return;
            GenVolumesListFragment.this.getActivity().getMenuInflater().inflate(R.menu.volume_list_item_menu, menu);
            // Restart is offered only for started volumes that are not hidden.
            if (!volume.getIsStarted() || volume.getIsHidden()) {
                menu.removeItem(R.id.menubutton_restart);
            }
        }
    }

    private class VolumeDividerDecoration extends RecyclerView.ItemDecoration {

        /**
         * Theme attribute read by the one-argument constructor to get the platform list divider.
         */
        private final int[] ATTRS = new int[] { android.R.attr.listDivider };

        private Drawable divider;

        public VolumeDividerDecoration(Context context) {
            final TypedArray style = context.obtainStyledAttributes(ATTRS);
            divider = style.getDrawable(0);
            // The TypedArray must be recycled once the drawable is taken.
            style.recycle();
        }

        public VolumeDividerDecoration(Context context, int drawableId) {
            divider = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves the divider's height below every child, header included, so onDraw has room
            // to paint it.
            outRect.bottom = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider is drawn just under each child's bottom margin, across the list
                // width minus its horizontal padding.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    private SwipeMenuRecyclerView recyclerView;

    // Private data
    private VolumesListFragmentListener listener;
    private VolumeArrayAdapter volumesAdapter;
    /**
     * Holds the id of the checked filter radio button: hidden, unhidden or all.
     */
    private int dataFilter;
    /**
     * Filtered list shown by the adapter; under the all filter it is the same list object as
     * dataAll.
     */
    private ArrayList<GenVolumesManager.Volume> data;
    /**
     * Every volume of the current family, refreshed from the shared manager by reloadVolumesTable.
     */
    private ArrayList<GenVolumesManager.Volume> dataAll;
    /**
     * Id of the highlighted volume, or null when nothing is selected.
     */
    private String selectedVolumeId;
    private boolean checkState;

    /**
     * Set by VolumeScrollListener; true while the list is dragged or settling.
     */
    private boolean isScrolling;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (VolumesListFragmentListener)context;
        }
        catch (ClassCastException e) {
            // Rethrows with a message naming the interface the host must implement.
            throw new ClassCastException(context.toString()
                    + " must implement GenVolumesListFragment.VolumesListFragmentListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the last context menu built, shifted past the header row.
        int volumeIndex = volumesAdapter.getContextItemPosition() - volumesAdapter.getHeadersCount();
        GenVolumesManager.Volume volume = data.get(volumeIndex);
        int itemId = item.getItemId();
        if (itemId == R.id.menubutton_restart) {
            restartVolumeAction(volume.getVolumeId());
            return true;
        }
        if (itemId == R.id.menubutton_refresh) {
            refreshVolumeAction(volume.getVolumeId());
            return true;
        }
        // Every item is reported as handled, including ones with no action here.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A current volume must exist; its hidden state picks the first filter and it becomes the
        // initial selection.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getCurrentVolume();
        dataFilter = volume.getIsHidden() ? R.id.filterHiddenButton : R.id.filterUnhiddenButton;
        selectedVolumeId = volume.getVolumeId();
        View view = inflater.inflate(R.layout.fragment_volumes_list, container, false);
        TextView refreshBadge = view.findViewById(R.id.refreshBadge);
        // Placeholder text; reloadVolumesHeader below replaces it with the real count or hides the
        // badge.
        refreshBadge.setText("1");
        ImageButton button = view.findViewById(R.id.refreshButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefreshSelected();
            }
        });
        button = view.findViewById(R.id.sortButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortSelected();
            }
        });
        button = view.findViewById(R.id.helpButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHelpSelected();
            }
        });
        button = view.findViewById(R.id.settingsButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsSelected();
            }
        });
        this.dataAll = GenVolumesManager.getSharedManager().getFamily().getVolumes();
        // The adapter does not exist yet, so no notification is sent here; the header update
        // inside also does nothing because getView() is still null.
        reloadVolumesDataSource();
        volumesAdapter = new VolumeArrayAdapter(view.getContext());
        recyclerView = view.findViewById(R.id.listview);
        // Order matters: the adapter reads recyclerView's interpolators when creating holders, so
        // these setters run before the first layout.
        recyclerView.addItemDecoration(new VolumeDividerDecoration(view.getContext(), R.drawable.volume_listitem_divider));
        recyclerView.setAdapter(volumesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setOpenInterpolator(new LinearInterpolator());
        recyclerView.setCloseInterpolator(new LinearInterpolator());
        recyclerView.setOnSwipeListener(new VolumeSwipeListener());
        recyclerView.addOnScrollListener(new VolumeScrollListener());
        // Called with the new view directly because getView() only returns it after onCreateView
        // has returned.
        reloadVolumesHeader(view);
        // Observers are tied to the view lifetime and removed in onDestroyView, so callbacks stop
        // before the view goes away.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateBegin", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, onNetworkChanged);
        return view;
    }

    @Override
    public void onDestroyView() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().removeObserver(onNetworkChanged);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so changes made while the fragment was away show
        // up.
        this.reloadVolumesTable();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        checkState = getArguments().getBoolean(NEED_CHECK_STATE, false);
        // With checkState on, the host is told the restored selection so it can show that volume.
        if (checkState && selectedVolumeId != null) {
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }

        SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences("Library", Context.MODE_PRIVATE);

        // Restores the first visible row and its pixel offset saved by onPause; if that row no
        // longer exists, for example index 12 with only 8 rows, the list goes back to the top.
        int index = prefs.getInt("lastVisibleIndex", 0);
        int offset = prefs.getInt("lastVisibleTop", 0);
        if (recyclerView != null) {
            if (volumesAdapter.getItemCount() > index) {
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(index, offset);
            }
            else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onPause() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // Saves the adapter position of the first visible row and how far its top sits from the
        // list top, which is zero or negative when partly scrolled off.
        int index = layoutManager.findFirstVisibleItemPosition();
        View firstView = recyclerView.getChildAt(0);
        int offset = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences.Editor editor = GenericApplication.getAppContext().getSharedPreferences("Library", Context.MODE_PRIVATE).edit();
        editor.putInt("lastVisibleIndex", index);
        editor.putInt("lastVisibleTop", offset);
        editor.apply();
        super.onPause();
    }

    @Override
    public void onStart() {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getCurrentVolume();
        if (volume != null) {
            // Progress of the current volume is recalculated before the list shows its solved
            // count.
            volume.calculateProgress();
        }
        super.onStart();
    }

    /**
     * Picks a neighbour in data for a volume about to leave the filtered list, then reports the
     * result when checkState is on.
     */
    private void advanceSelectedVolume() {
        if (selectedVolumeId != null) {
            // Move the selection to the next volume in the list, or the previous one at the end
            GenVolumesManager.Volume selectedVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);
            int selectedVolumeIndex = data.indexOf(selectedVolume);
            // The last entry moves back one and any other moves forward. With 5 volumes, index 4
            // becomes 3 and index 2 becomes 3; a single volume at index 0 becomes -1, which clears
            // the selection; a volume not in a non-empty list becomes index 0.
            if (selectedVolumeIndex == data.size() - 1) {
                selectedVolumeIndex = data.size() - 2;
            } else {
                selectedVolumeIndex++;
            }
            selectedVolumeId = (selectedVolumeIndex < 0) ? null : data.get(selectedVolumeIndex).getVolumeId();
        }
        if (checkState) {
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * A piece counts as missing only when there is a URL to fetch it from, so volumes without URLs
     * are never retried. An unknown volume reports nothing missing.
     */
    private boolean isVolumeCellMetadataMissing(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume == null)	return false;
        boolean smallThumbnailMissing = !volume.hasSmallThumbnail() && !TextUtils.isEmpty(volume.getSmallUrl());
        boolean largeThumbnailMissing = !volume.hasLargeThumbnail() && !TextUtils.isEmpty(volume.getLargeUrl());
        boolean puzzleInfoMissing = TextUtils.isEmpty(volume.getPuzzlesInfo()) && !TextUtils.isEmpty(volume.getInfoUrl());
        // The index is stale when the volume's date is earlier than the catalog date.
        boolean indexMissing = volume.getDate().before(volume.getCatalogDate()) && !TextUtils.isEmpty(volume.getVolumeUrl());
        return smallThumbnailMissing || largeThumbnailMissing || puzzleInfoMissing || indexMissing;
    }

    private boolean isVolumeCellMetadataUpdating(String volumeId) {
        return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volumeId);
    }

    /**
     * Checks only the visible volume rows for one that has missing metadata and no download in
     * progress.
     */
    private boolean needUpdateVisibleVolumeCellsMetadata() {
        if (getView() == null) return false;
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // Visible adapter positions are turned into data indexes by removing the header and
        // clamping to the list; with only the header visible, firstIndex 0 and lastIndex -1 make
        // the loop empty.
        int firstIndex = Math.max(layoutManager.findFirstVisibleItemPosition() - volumesAdapter.getHeadersCount(), 0);
        int lastIndex = Math.min(layoutManager.findLastVisibleItemPosition() - volumesAdapter.getHeadersCount(), data.size() - 1);
        for (int i = firstIndex; i <= lastIndex; i++) {
            GenVolumesManager.Volume volume = data.get(i);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) && !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always builds a fresh list for the hidden or unhidden filter, so data never aliases dataAll
     * except under the all filter.
     */
    private void reloadVolumesDataSource() {
        data = new ArrayList<GenVolumesManager.Volume>();
        if (dataFilter == R.id.filterHiddenButton) {
            for (GenVolumesManager.Volume volume : dataAll) {
                if (volume.getIsHidden()) {
                    data.add(volume);
                }
            }
        }
        else if (dataFilter == R.id.filterUnhiddenButton) {
            for (GenVolumesManager.Volume volume : dataAll) {
                if (!volume.getIsHidden()) {
                    data.add(volume);
                }
            }
        }
        else {
            data = dataAll;
        }
        // Refresh header
        if (volumesAdapter != null) {
            // Position 0 is the header row, whose counts depend on the new data.
            volumesAdapter.notifyItemChanged(0);
        }
        reloadVolumesHeader();
    }

    /**
     * Fills the view's top bar: volume count, badge with the number of further volumes, download
     * spinner and sort icon.
     */
    private void reloadVolumesHeader(View view) {
        if (view == null) return;
        TextView libraryLabel = view.findViewById(R.id.counterLabel);
        // Uses the singular string for exactly one volume and the plural string for any other
        // count, zero included.
        libraryLabel.setText(String.format("%d %s", dataAll.size(), dataAll.size() == 1 ? getString(R.string.GenLibraryHeaderLabel1Volume) : getString(R.string.GenLibraryHeaderLabelXVolumes)));

        TextView badgeLabel = view.findViewById(R.id.refreshBadge);
        int moreVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        if (moreVolumesCount == 0) {
            badgeLabel.setVisibility(View.INVISIBLE);
        }
        else {
            badgeLabel.setVisibility(View.VISIBLE);
            badgeLabel.setText(Integer.toString(moreVolumesCount));
        }

        ProgressBar spinnerBar = view.findViewById(R.id.refreshSpinner);
        if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
            spinnerBar.setVisibility(View.VISIBLE);
        } else {
            spinnerBar.setVisibility(View.INVISIBLE);
        }

        String sortKey = GenVolumesManager.getSharedManager().getFamily().getSortKey();
        // A leading minus marks descending order; for example "-name" becomes "name" with
        // ascending false, which selects the za icon.
        boolean ascending = !sortKey.startsWith("-");
        if (!ascending && sortKey.length() > 0) {
            sortKey = sortKey.substring(1);
        }

        Bitmap sortBitmap = null;
        if (sortKey.equals("index")) {
            if (ascending) {
                sortBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_oldest);
            }
            else {
                sortBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_newest);
            }
        }
        else if (sortKey.equals("isPurchased")) {
            if (ascending) {
                sortBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_buy);
            }
            else {
                sortBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_mine);
            }
        }
        else if (sortKey.equals("name")) {
            if (ascending) {
                sortBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_az);
            }
            else {
                sortBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_za);
            }
        }
        
        // Any other sort key leaves the sort button's image unchanged.
        if (sortBitmap != null) {
            ImageButton sortButton = view.findViewById(R.id.sortButton);
            sortButton.setImageBitmap(sortBitmap);
        }
    }

    /**
     * Walks dataAll in a circle starting after the given volume and starts at most one download,
     * for the first volume with missing metadata not already downloading.
     */
    private void updateNextVolumeCellMetadata(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume == null) return;
        // Skips fetching only when reachability is monitored and the network is down; when not
        // monitoring, downloads are attempted.
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) return;
        int index = dataAll.indexOf(volume);
        for (int i = 1; i < dataAll.size(); i++) {
            // With 5 volumes and index 3, the walk visits 4, 0, 1, 2 and never the given volume
            // itself.
            int nextIndex = (index + i) % (dataAll.size());
            volume = dataAll.get(nextIndex);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) && !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                updateVolumeCellMetadata(volume.getVolumeId());
                break;
            }
        }
    }

    /**
     * Starts a download for every visible volume that needs one; if none does, the background
     * chain starts from the first volume in the family instead.
     */
    private void updateVisibleVolumeCellsMetadata() {
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) return;
        if (getView() == null) return;
        boolean foundMissing = false;
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int firstIndex = Math.max(layoutManager.findFirstVisibleItemPosition() - volumesAdapter.getHeadersCount(), 0);
        // Same visible range as needUpdateVisibleVolumeCellsMetadata: positions shifted by the
        // header and clamped to data.
        int lastIndex = Math.min(layoutManager.findLastVisibleItemPosition() - volumesAdapter.getHeadersCount(), data.size() - 1);
        for (int i = firstIndex; i <= lastIndex; i++) {
            GenVolumesManager.Volume volume = data.get(i);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) && !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                foundMissing = true;
                updateVolumeCellMetadata(volume.getVolumeId());
            }
        }
        if (!foundMissing && dataAll.size() > 0) {
            updateNextVolumeCellMetadata(dataAll.get(0).getVolumeId());
        }
    }

    /**
     * Last gate before asking the purchase manager to download; unknown ids and an unreachable
     * monitored network are ignored.
     */
    private void updateVolumeCellMetadata(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume == null) return;
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) return;
        GenInAppPurchaseManager.getSharedManager().downloadProductMetadata(volumeId);
    }

    /**
     * Null when nothing is selected.
     */
    public String getSelectedVolumeId() {
        return selectedVolumeId;
    }

    public void hideVolume(String volumeId) {
        // When only unhidden volumes are shown, the hidden volume will drop out, so the selection
        // moves to a neighbour first, computed from the list as it stands before reloading.
        if (dataFilter == R.id.filterUnhiddenButton) {
            if (volumeId.equals(selectedVolumeId)) {
                advanceSelectedVolume();
            }
        }
        else if (checkState && volumeId.equals(selectedVolumeId)) {
            // Under the hidden or all filter the volume stays listed, so it is reopened to show
            // its new state.
            listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
        }
        reloadVolumesTable();
        reloadVolumesDataSource();
    }

    /**
     * Only asks the host to hide the volume; the list changes when the host calls hideVolume.
     */
    void hideVolumeAction(final String volumeId) {
        listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Hide);
    }

    public void reloadVolumeCell(String volumeId) {
        if (getView() == null) return;
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        // A volume not in data gives -1, which becomes 0 after the header shift and is rejected,
        // so only shown rows are rebound.
        int index = data.indexOf(volume);
        index += volumesAdapter.getHeadersCount();
        if (index < volumesAdapter.getHeadersCount()) return;
        volumesAdapter.notifyItemChanged(index);
    }


    /**
     * Safe to call before the view exists or after it is destroyed; it then does nothing.
     */
    public void reloadVolumesHeader() {
        View view = getView();
        if (view != null) reloadVolumesHeader(view);
    }

    /**
     * Pulls the family's volume list again, refilters it and rebinds every row, then fetches
     * visible metadata unless the list is scrolling.
     */
    public void reloadVolumesTable() {
        this.dataAll = GenVolumesManager.getSharedManager().getFamily().getVolumes();
        reloadVolumesDataSource();
        volumesAdapter.notifyDataSetChanged();
        if (!isScrolling) {
            updateVisibleVolumeCellsMetadata();
        }
    }

    /**
     * Clears the selection; with checkState on, the old cell is rebound to drop its highlight and
     * the host is told with a null id.
     */
    public void removeSelectedVolume() {
        String volumeId = selectedVolumeId;
        selectedVolumeId = null;
        if (checkState) {
            reloadVolumeCell(volumeId);
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * Nothing changes here; only confirming the dialog sends the Synchronize action to the host.
     */
    void refreshVolumeAction(final String volumeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRefreshAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRefresh, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Synchronize);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Confirming sends the Reset action to the host; cancelling just closes the dialog.
     */
    void restartVolumeAction(final String volumeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRestartAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRestart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Reset);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the id and, unless the all filter is active, switches the filter to the group the
     * volume belongs to; it rebuilds neither data nor the adapter. The volume must exist in the
     * current family.
     */
    public void setSelectedVolume(String volumeId) {
        selectedVolumeId = volumeId;
        GenVolumesManager.Volume selectedVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);
        if (dataFilter != R.id.filterAllButton) {
            if (selectedVolume.getIsHidden()) {
                dataFilter = R.id.filterHiddenButton;
            }
            else {
                dataFilter = R.id.filterUnhiddenButton;
            }
        }
    }

    /**
     * Mirror of hideVolume: under the hidden filter the volume drops out and the selection
     * advances; otherwise the selected volume is reported with the Info action.
     */
    public void unhideVolume(String volumeId) {
        if (dataFilter == R.id.filterHiddenButton) {
            if (volumeId.equals(selectedVolumeId)) {
                advanceSelectedVolume();
            }
        }
        else if (checkState && volumeId.equals(selectedVolumeId)) {
            listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Info);
        }
        reloadVolumesTable();
    }

    /**
     * Only asks the host to unhide the volume; the list changes when the host calls unhideVolume.
     */
    void unhideVolumeAction(final String volumeId) {
        listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Unhide);
    }
}

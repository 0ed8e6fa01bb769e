/*
 * Shows the puzzles of one volume both as a list and as a grid, each with its own header holding a
 * list/grid segmented control, and keeps only one of the two views visible according to a display
 * type saved in shared preferences. Both adapters read their puzzles from the selected volume,
 * which is the one named in the arguments or else the manager's current volume. reloadPuzzleTable
 * refreshes both adapters before recomputing the header's new/saved/solved counters, thumbnail and
 * title. Puzzle taps, help and settings go to the host activity through
 * PuzzlesListFragmentListener. Two observers keep the screen current: volume updates are handled
 * between onResume and onPause, product metadata updates between onCreateView and onDestroyView.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class GenPuzzlesListFragment extends Fragment implements AdapterView.OnItemClickListener,
        GenNotificationCenter.Observer, RadioGroup.OnCheckedChangeListener
{
    public static final String SELECTED_VOLUME_ID = "selectedVolumeId";  // optional, null for current volume
    public static final String NEED_ACTION_BUTTONS = "needActionButtons";  // Boolean, default = false
    /**
     * Used here only as the shared-preferences key holding the DisplayType name chosen through the
     * segmented controls.
     */
    public static final String DISPLAY_TYPE = "puzzlesDisplayType";  // DisplayType

    public interface PuzzlesListFragmentListener {
        void onPuzzleSelected(String puzzleId);
        void onSettingsSelected();
        void onHelpSelected();
    }

    protected enum DisplayType {
        List, Grid
    }

    /**
     * Cached copy of the show-time setting, read in onCreateView and refreshed by every adapter
     * notifyDataSetChanged; getView blanks the time label when it is false.
     */
    private boolean showTime;

    /**
     * Both adapters are built in onCreateView and must exist before reloadPuzzleTable runs;
     * listAdapter's data also feeds the header counters.
     */
    private PuzzlesArrayAdapter listAdapter, gridAdapter;
    /**
     * Kept so onConfigurationChanged can remove this exact header before adding a freshly inflated
     * one.
     */
    private View gridHeader;

    private PuzzlesListFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PuzzlesListFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement GenPuzzlesListFragment.PuzzlesListFragmentListener");
        }
        listener = (PuzzlesListFragmentListener)context;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (getView() == null)
            return;

        ListView listView = getView().findViewById(R.id.listview);
        GridView gridView = getView().findViewById(R.id.gridview);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (checkedId == R.id.listButton) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            gridView.smoothScrollToPosition(0);

            // switch the radio button ourselves
            group.setOnCheckedChangeListener(null);
            group.check(R.id.gridButton);
            group.setOnCheckedChangeListener(this);

            editor.putString(DISPLAY_TYPE, DisplayType.List.name());
        } else if (checkedId == R.id.gridButton) {
            listView.setVisibility(View.GONE);
            listView.smoothScrollToPosition(0);
            gridView.setVisibility(View.VISIBLE);

            // switch the radio button ourselves
            group.setOnCheckedChangeListener(null);
            group.check(R.id.listButton);
            group.setOnCheckedChangeListener(this);

            editor.putString(DISPLAY_TYPE, DisplayType.Grid.name());
        }

        editor.apply();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridViewWithHeaderAndFooter gridView = getView().findViewById(R.id.gridview);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(5);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(3);
        }

        // Removing the stored header first keeps the grid at a single header, which the position
        // shift in onItemClick depends on.
        gridView.removeHeaderView(gridHeader);
        gridHeader = getLayoutInflater().inflate(R.layout.activity_puzzles_grid_header_item, gridView, false);
        gridView.addHeaderView(gridHeader, null, false);

        RadioGroup displayControl = gridHeader.findViewById(R.id.segmentedControlDisplay);
        displayControl.check(R.id.gridButton);
        displayControl.setOnCheckedChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_puzzles_list, container, false);

        // getArguments is used without a null check here and in getSelectedVolume, so the fragment
        // must be created with an arguments bundle.
        boolean haveActionButtons = getArguments().getBoolean(NEED_ACTION_BUTTONS, false);

        ImageButton helpButton = rootView.findViewById(R.id.helpButton);
        helpButton.setVisibility(haveActionButtons ? View.VISIBLE : View.INVISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHelpSelected();
            }
        });

        ImageButton settingsButton = rootView.findViewById(R.id.settingsButton);
        settingsButton.setVisibility(haveActionButtons ? View.VISIBLE : View.INVISIBLE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSettingsSelected();
            }
        });

        ProgressBar refreshSpinner = rootView.findViewById(R.id.refreshSpinner);
        // Initial spinner state mirrors whether metadata for the selected volume is downloading;
        // later changes arrive through onVolumeMetadataUpdate.
        if (isVolumeMetadataUpdating()) {
            refreshSpinner.setVisibility(View.VISIBLE);
        } else {
            refreshSpinner.setVisibility(View.INVISIBLE);
        }

        // which format to show the puzzles in
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
        // When nothing has been saved yet the list is shown.
        DisplayType displayType = DisplayType.valueOf(sharedPreferences.getString(
                DISPLAY_TYPE, DisplayType.List.name()));

        // List and grid get separate adapters because each inflates its own cell layout and draws
        // a default thumbnail of a different size.
        listAdapter = createAdapter(rootView.getContext(), DisplayType.List);
        ListView listView = rootView.findViewById(R.id.listview);
        View listHeader = inflater.inflate(R.layout.activity_puzzles_list_header_item, listView, false);
        // The header is added before setAdapter and marked not selectable, so tapping it is not
        // delivered as an item click.
        listView.addHeaderView(listHeader, null, false);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        RadioGroup segmentedControlDisplayList = listHeader.findViewById(R.id.segmentedControlDisplay);
        segmentedControlDisplayList.check(R.id.listButton);
        segmentedControlDisplayList.setOnCheckedChangeListener(this);
        if (displayType != DisplayType.List)
            listView.setVisibility(View.GONE);

        gridAdapter = createAdapter(rootView.getContext(), DisplayType.Grid);
        GridViewWithHeaderAndFooter gridView = rootView.findViewById(R.id.gridview);
        gridHeader = inflater.inflate(R.layout.activity_puzzles_grid_header_item, gridView, false);
        gridView.addHeaderView(gridHeader, null, false);
        // The first column count comes from a resource boolean rather than the current
        // Configuration; later rotations use the same 5/3 split in onConfigurationChanged.
        if (getResources().getBoolean(R.bool.isLandscape)) {
            gridView.setNumColumns(5);
        } else {
            gridView.setNumColumns(3);
        }
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        RadioGroup segmentedControlDisplayGrid = gridHeader.findViewById(R.id.segmentedControlDisplay);
        segmentedControlDisplayGrid.check(R.id.gridButton);
        segmentedControlDisplayGrid.setOnCheckedChangeListener(this);
        if (displayType != DisplayType.Grid)
            gridView.setVisibility(View.GONE);

        showTime = GenSettingsActivity.getShowTime();

        // Must run after listAdapter is created, because the counters iterate over its data.
        reloadPuzzlesHeader(rootView);

        // All three product-update notifications go to one observer, which tells them apart by
        // name.
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemProductUpdateBegin", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemProductUpdateFailure", null, onVolumeMetadataUpdate);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the three registrations in onCreateView.
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);

        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.e("Puzzle list fragment onItemClick");

        // The grid's adapter position counts each header as a full row of cells. For example, with
        // one header and 3 columns, position is shifted by 3 before the item is looked up.
        if (adapterView instanceof GridViewWithHeaderAndFooter) {
            GridViewWithHeaderAndFooter g = (GridViewWithHeaderAndFooter)adapterView;
            position += g.getHeaderViewCount() * g.getNumColumns();
        }
        GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle)adapterView.getItemAtPosition(position);
        // The argument is passed as stored, so when it is absent null is handed to
        // setCurrentVolumeId; the puzzle id is set afterwards and then the host is told which
        // puzzle was chosen.
        GenVolumesManager.getSharedManager().setCurrentVolumeId(getArguments().getString(SELECTED_VOLUME_ID));
        GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzle.getPuzzleId());
        listener.onPuzzleSelected(puzzle.getPuzzleId());
    }

    @Override
    public void onNotification(GenNotificationCenter.Notification info) {
        // Only volume updates are handled: the table and header are reloaded, then the rating
        // conditions are checked.
        if (info.getName().equals("systemVolumesUpdated")) {
            reloadPuzzleTable();

            Appirater.checkRatingConditionsAndPrompt();
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so volume updates are handled only while the
        // fragment is resumed.
        GenNotificationCenter.getSharedCenter().removeObserver(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemVolumesUpdated", null, this);

        // Reloading on every resume shows puzzle state or settings changed while the fragment was
        // paused.
        reloadPuzzleTable();

        Appirater.checkRatingConditionsAndPrompt();
    }

    @Override
    public void onStart() {
        // Progress is recalculated before super.onStart, ahead of onResume, so the reload there
        // shows current values.
        GenVolumesManager.Volume currentVolume = getSelectedVolume();
        if (currentVolume != null)
            currentVolume.calculateProgress();

        super.onStart();
    }

    /**
     * Protected hook so a subclass can supply its own adapter subclass; onCreateView calls it once
     * per display type.
     */
    protected PuzzlesArrayAdapter createAdapter(Context context, DisplayType type) {
        return new PuzzlesArrayAdapter(context, type);
    }

    private GenVolumesManager.Volume getSelectedVolume() {
        // Resolved fresh on each call, so adapters, header and observers follow the argument's
        // volume or, without one, whatever volume is current at that moment.
        String volumeId = getArguments().getString(SELECTED_VOLUME_ID);
        if (volumeId != null) {
            return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        } else {
            return GenVolumesManager.getSharedManager().getCurrentVolume();
        }
    }

    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification info) {
            if (getView() == null)
                return;

            GenVolumesManager.Volume volume = getSelectedVolume();
            // Begin and failure notifications both count as not successful; for them only the
            // spinner is updated.
            boolean isProductInfoLoadSuccess = info.getName().equals("systemProductUpdateSuccess");

            // Notifications carry the volume id under "productId"; those for any other volume are
            // ignored.
            String volumeId = (String)info.getUserInfo().get("productId");
            if (volumeId.equals(volume.getVolumeId())) {
                if (isProductInfoLoadSuccess) {
                    ImageView thumbnailImage = getView().findViewById(R.id.thumbnailImage);
                    Bitmap thumbnail = volume.getLargeThumbnail();
                    if (thumbnail != null) {
                        thumbnailImage.setImageBitmap(thumbnail);
                    } else {
                        thumbnailImage.setImageResource(R.drawable.thumbnail_puzzles);
                    }
                }

                ProgressBar refreshSpinner = getView().findViewById(R.id.refreshSpinner);
                // Spinner state is asked from the purchase manager rather than derived from the
                // notification name.
                if (isVolumeMetadataUpdating()) {
                    refreshSpinner.setVisibility(View.VISIBLE);
                } else {
                    refreshSpinner.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private boolean isVolumeMetadataUpdating() {
        GenVolumesManager.Volume volume = getSelectedVolume();
        return GenInAppPurchaseManager.getSharedManager()
                .isDownloadingProductMetadata(volume.getVolumeId());
    }

    private void reloadPuzzlesHeader(View rootView) {
        // Each puzzle lands in exactly one counter, with solved taking precedence over saved; a
        // puzzle that is both solved and saved counts only as solved.
        int countNew = 0, countSaved = 0, countSolved = 0;
        for (GenVolumesManager.Puzzle puzzle : listAdapter.data) {
            if (puzzle.getIsSolved())
                countSolved++;
            else if (puzzle.getIsSaved())
                countSaved++;
            else
                countNew++;
        }

        TextView label = rootView.findViewById(R.id.newCounterLabel);
        label.setText(Integer.toString(countNew));

        label = rootView.findViewById(R.id.savedCounterLabel);
        label.setText(Integer.toString(countSaved));

        label = rootView.findViewById(R.id.solvedCounterLabel);
        label.setText(Integer.toString(countSolved));

        GenVolumesManager.Volume volume = getSelectedVolume();

        ImageView thumbnailImage = rootView.findViewById(R.id.thumbnailImage);
        // Falls back to the bundled placeholder when the volume has no large thumbnail, the same
        // rule the metadata observer applies.
        Bitmap thumbnail = volume.getLargeThumbnail();
        if (thumbnail != null) {
            thumbnailImage.setImageBitmap(thumbnail);
        } else {
            thumbnailImage.setImageResource(R.drawable.thumbnail_puzzles);
        }

        TextView titleLabel = rootView.findViewById(R.id.titleLabel);
        titleLabel.setText(volume.getName());
    }

    /**
     * Serves the selected volume's puzzles to a single list or grid view; its default thumbnail is
     * drawn once in the constructor at the size that view's cells use.
     */
    protected class PuzzlesArrayAdapter extends BaseAdapter {
        /**
         * Reassigned by notifyDataSetChanged and read directly by reloadPuzzlesHeader in the
         * enclosing fragment.
         */
        private ArrayList<GenVolumesManager.Puzzle> data;
        /**
         * Used for any puzzle that has no thumbnail of the size this adapter shows.
         */
        private Bitmap defaultThumbnail;

        private LayoutInflater inflater;

        protected DisplayType type;

        public PuzzlesArrayAdapter(Context context, DisplayType type)
        {
            super();

            data = getSelectedVolume().getPuzzles();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.type = type;

            // Create default thumbnail bitmap
            DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();
            float scale = metrics.density;
            // Size in dp (44 for the list, the large-thumbnail size for the grid) converted to
            // pixels by density; at density 2.0 the list thumbnail is 88 px square.
            int thumbnailSize = Math.round(((type == DisplayType.List)
                    ? 44 : GenGraphicUtils.getPuzzleLargeThumbnailSize()) * scale);
            defaultThumbnail = Bitmap.createBitmap(metrics, thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultThumbnail);

            // Draw background color, pencil icon and border
            canvas.drawColor(Color.WHITE);
            int familyColorMid = ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null);
            int pencilMargin;

            Drawable pencil;
            if (type == DisplayType.List) {
                pencil = DrawableCompat.wrap(getResources().getDrawable(
                        R.drawable.icon_pencil_list, null));
                // The list pencil keeps a fixed 10 dp margin: at density 2.0 that is 20 px on each
                // side of an 88 px bitmap, leaving a 48 px icon.
                pencilMargin = Math.round(10 * scale);
            }
            else {
                pencil = DrawableCompat.wrap(getResources().getDrawable(
                        R.drawable.icon_pencil_grid, null));
                // The grid pencil margin scales with the bitmap at 28/88 of its size; a 176 px
                // thumbnail gets a 56 px margin and a 64 px icon.
                pencilMargin = Math.round(28 * (float)thumbnailSize / 88);
            }
            pencil.setBounds(pencilMargin, pencilMargin, thumbnailSize - pencilMargin, thumbnailSize - pencilMargin);
            // MULTIPLY combines the family colour with the icon's own shading instead of replacing
            // it with a flat fill.
            DrawableCompat.setTintMode(pencil, PorterDuff.Mode.MULTIPLY);
            DrawableCompat.setTint(pencil, familyColorMid);

            pencil.draw(canvas);

            // Ending the rectangle at size minus one keeps the 1 px stroke on the right and bottom
            // edges inside the bitmap.
            RectF rect = new RectF(0, 0, thumbnailSize - 1, thumbnailSize - 1);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(95, 95, 95));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawRect(rect, paint);
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the puzzle id's hash, so a puzzle keeps its id across reloads.
            return true;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int pos)
        {
            return data.get(pos);
        }

        public long getItemId(int pos) {
            return ((GenVolumesManager.Puzzle)getItem(pos)).getPuzzleId().hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell always has this adapter's layout, because each adapter serves only
            // one view.
            View cellView = convertView;
            if (cellView == null) {
                if (type == DisplayType.List)
                    cellView = inflater.inflate(R.layout.activity_puzzles_list_item, parent, false);
                else
                    cellView = inflater.inflate(R.layout.activity_puzzles_grid_item, parent, false);
            }

            GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle)getItem(position);

            TextView label = cellView.findViewById(R.id.bulletLabel);
            // The bullet number is one-based.
            label.setText(String.format("%d", position + 1));

            label = cellView.findViewById(R.id.sizeLabel);
            label.setText(puzzle.getSize());

            label = cellView.findViewById(R.id.timeLabel);
            int time = puzzle.getTime();
            // time is treated as seconds: 3725 gives 01:02:05, and hours are not capped, so 360000
            // gives 100:00:00.
            if (showTime)
                label.setText(String.format("%02d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60));
            else
                label.setText("");

            label = cellView.findViewById(R.id.difficultyLabel);
            label.setText(puzzle.getDifficulty());

            ProgressBar progressBar = cellView.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            // The fraction is scaled to 0–100 with truncation, so 0.375 shows as 37.
            progressBar.setProgress((int) (puzzle.getProgress() * 100));

            ImageView bulletImage = cellView.findViewById(R.id.bulletImage);
            // Bullet colour follows the same precedence as the header counters.
            if (puzzle.getIsSolved()) {
                bulletImage.setImageResource(R.drawable.bullet_list_green);
            } else if (puzzle.getIsSaved()) {
                bulletImage.setImageResource(R.drawable.bullet_list_orange);
            } else {
                bulletImage.setImageResource(R.drawable.bullet_list_blue);
            }

            View nowSolvingImage = cellView.findViewById(R.id.nowSolvingImage);
            // Marks the puzzle whose id matches the one currently being played.
            nowSolvingImage.setVisibility(puzzle.getPuzzleId().equals(GenVolumesManager.getSharedManager().getPlayingPuzzleId())
                    ? View.VISIBLE : View.INVISIBLE);

            ImageView thumbnailImage = cellView.findViewById(R.id.thumbnailImage);
            Bitmap thumbnail;
            if (type == DisplayType.List) {
                thumbnail = puzzle.getSmallThumbnail();
            } else {
                thumbnail = puzzle.getLargeThumbnail();
            }
            if (thumbnail == null)
                thumbnail = defaultThumbnail;
            thumbnailImage.setImageBitmap(thumbnail);

            return cellView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The setting and the puzzle list are refreshed before notifying, so redrawn cells use
            // current values.
            showTime = GenSettingsActivity.getShowTime();
            data = getSelectedVolume().getPuzzles();
            super.notifyDataSetChanged();
        }
    }

    public void reloadPuzzleTable() {
        // Adapters are refreshed first because reloadPuzzlesHeader counts listAdapter's data.
        // Within this class it runs from onResume and from the volume observer registered between
        // onResume and onPause, while the view exists.
        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();

        reloadPuzzlesHeader(getView());
    }
}

package com.valvodex.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;

/**
 * The weekly bonus volume: its puzzles, a button that offers the next week's puzzles once they are
 * due (or the first ones while the volume is not downloaded), and the mobile news page.
 */
public class GenPuzzlesBonusListFragment extends Fragment implements AdapterView.OnItemClickListener,
        GenNotificationCenter.Observer
{
    public interface BonusPuzzlesListFragmentListener {
        void onPuzzleSelected(String puzzleId);
        void onPuzzlesUpdateSelected(String volumeId);
    }

    private BonusPuzzlesListFragmentListener listener;

    private BonusPuzzlesAdapter listAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As in GenPuzzlesListFragment, a host without the listener fails at once.
        if (!(context instanceof BonusPuzzlesListFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener");
        }
        listener = (BonusPuzzlesListFragmentListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_puzzles_bonus_list, container, false);

        listAdapter = new BonusPuzzlesAdapter(rootView.getContext());
        ListView listView = rootView.findViewById(R.id.listview);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        rootView.findViewById(R.id.updateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPuzzlesUpdateSelected(getBonusVolumeId());
            }
        });

        // The news page is a local file; file access is off by default for API 30 and up.
        WebView newsWebView = rootView.findViewById(R.id.newsWebView);
        newsWebView.getSettings().setAllowFileAccess(true);
        newsWebView.loadUrl(GenAppUtils.getMobileNewsURL());

        reloadPuzzlesHeader(rootView);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle)adapterView.getItemAtPosition(position);
        Log.d("Bonus puzzle list: puzzle %s selected", puzzle.getPuzzleId());

        // The bonus volume becomes the current one before the puzzle id is set, as in
        // GenPuzzlesListFragment, so the host opens this puzzle.
        GenVolumesManager.getSharedManager().setCurrentVolumeId(getBonusVolumeId());
        GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzle.getPuzzleId());
        listener.onPuzzleSelected(puzzle.getPuzzleId());
    }

    /**
     * Volumes, catalog (the bonus entry and its dates) and downloads (a new week's puzzles) all
     * change what this list shows.
     */
    @Override
    public void onNotification(GenNotificationCenter.Notification info) {
        reloadPuzzleTable();
    }

    @Override
    public void onPause() {
        GenNotificationCenter.getSharedCenter().removeObserver(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, this);
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, this);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, this);

        // Nothing was observed while paused, and the update may have fallen due meanwhile.
        reloadPuzzleTable();
    }

    @Override
    public void onStart() {
        // Progress is recomputed before onResume reloads the table.
        GenVolumesManager.Volume bonusVolume = getBonusVolume();
        if (bonusVolume != null)
            bonusVolume.calculateProgress();

        super.onStart();
    }

    private GenVolumesManager.Volume getBonusVolume() {
        return GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
    }

    private String getBonusVolumeId() {
        return GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
    }

    /**
     * The update is offered when the bonus volume is not downloaded, or when its next update
     * date, shifted by the server time offset, is at or before now (as the host's badge).
     */
    private boolean isUpdateAvailable() {
        GenVolumesManager.Volume bonusVolume = getBonusVolume();
        if (bonusVolume == null || bonusVolume.getUpdateDate() == null)
            return true;

        long offset = GenServerInfoManager.getSharedManager().getTimeOffset();
        return bonusVolume.getUpdateDate().getTime() + offset - (new Date()).getTime() <= 0;
    }

    private void reloadPuzzlesHeader(View rootView) {
        int countNew = 0, countSaved = 0, countSolved = 0;
        // Solved takes precedence over saved; anything else counts as new.
        for (GenVolumesManager.Puzzle puzzle : listAdapter.data) {
            if (puzzle.getIsSolved())
                countSolved++;
            else if (puzzle.getIsSaved())
                countSaved++;
            else
                countNew++;
        }

        ((TextView) rootView.findViewById(R.id.newCounterLabel)).setText(Integer.toString(countNew));
        ((TextView) rootView.findViewById(R.id.savedCounterLabel)).setText(Integer.toString(countSaved));
        ((TextView) rootView.findViewById(R.id.solvedCounterLabel)).setText(Integer.toString(countSolved));

        // Without a bonus id (a catalog listed that volume unflagged) there is nothing to download.
        boolean showUpdate = (getBonusVolumeId() != null) && isUpdateAvailable();
        rootView.findViewById(R.id.updateButton).setVisibility(showUpdate ? View.VISIBLE : View.GONE);
    }

    /** The rows of GenPuzzlesListFragment's list (activity_puzzles_list_item). */
    private class BonusPuzzlesAdapter extends BaseAdapter {
        private ArrayList<GenVolumesManager.Puzzle> data;
        private boolean showTime;

        private LayoutInflater inflater;

        public BonusPuzzlesAdapter(Context context) {
            super();

            inflater = LayoutInflater.from(context);
            loadData();
        }

        private void loadData() {
            GenVolumesManager.Volume bonusVolume = getBonusVolume();
            data = (bonusVolume != null) ? bonusVolume.getPuzzles() : new ArrayList<GenVolumesManager.Puzzle>();
            showTime = GenSettingsActivity.getShowTime();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int pos) {
            return data.get(pos);
        }

        public long getItemId(int pos) {
            return data.get(pos).getPuzzleId().hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            if (cellView == null)
                cellView = inflater.inflate(R.layout.activity_puzzles_list_item, parent, false);

            GenVolumesManager.Puzzle puzzle = data.get(position);

            ((TextView) cellView.findViewById(R.id.bulletLabel)).setText(String.format("%d", position + 1));
            ((TextView) cellView.findViewById(R.id.sizeLabel)).setText(puzzle.getSize());
            ((TextView) cellView.findViewById(R.id.difficultyLabel)).setText(puzzle.getDifficulty());

            TextView timeLabel = cellView.findViewById(R.id.timeLabel);
            int time = puzzle.getTime();
            if (showTime)
                timeLabel.setText(String.format("%02d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60));
            else
                timeLabel.setText("");

            ProgressBar progressBar = cellView.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            progressBar.setProgress((int) (puzzle.getProgress() * 100));

            ImageView bulletImage = cellView.findViewById(R.id.bulletImage);
            if (puzzle.getIsSolved()) {
                bulletImage.setImageResource(R.drawable.bullet_list_green);
            } else if (puzzle.getIsSaved()) {
                bulletImage.setImageResource(R.drawable.bullet_list_orange);
            } else {
                bulletImage.setImageResource(R.drawable.bullet_list_blue);
            }

            cellView.findViewById(R.id.nowSolvingImage).setVisibility(
                    puzzle.getPuzzleId().equals(GenVolumesManager.getSharedManager().getPlayingPuzzleId())
                    ? View.VISIBLE : View.INVISIBLE);

            ImageView thumbnailImage = cellView.findViewById(R.id.thumbnailImage);
            Bitmap thumbnail = puzzle.getSmallThumbnail();
            if (thumbnail != null)
                thumbnailImage.setImageBitmap(thumbnail);
            else
                thumbnailImage.setImageResource(R.drawable.thumbnail_bonus);

            return cellView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The bonus volume may have appeared or been replaced by a new week's puzzles.
            loadData();
            super.notifyDataSetChanged();
        }
    }

    public void reloadPuzzleTable() {
        // The host may call this before the view exists or after it is gone.
        if (getView() == null)
            return;

        listAdapter.notifyDataSetChanged();
        reloadPuzzlesHeader(getView());
    }

    public void reloadMobileNews() {
        if (getView() == null)
            return;

        WebView newsWebView = getView().findViewById(R.id.newsWebView);
        newsWebView.loadUrl(GenAppUtils.getMobileNewsURL());
    }
}

/*
 * The backup list is fetched once in onCreate through listBackups with a callback while the wait
 * dialog shows. The callback fills the adapter or shows an error. Tapping a row leads through
 * restoreBackup's checks and a confirmation to GenCloudBackupManager.restore. The result arrives
 * as systemRestoreSuccess or systemRestoreFailure notifications, observed only between onStart and
 * onStop. The wait dialog is the shared busy marker: it blocks new restores and decides whether a
 * result notification belongs to this screen.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Lists the cloud backups (date, device name, size), newest first, and restores the one tapped
 * after a confirmation, through GenCloudBackupManager.
 */
public class GenSettingsRestoreActivity extends GenericActivity {

    /**
     * Rows of the framework's two-line item: the date, then the device name and size.
     */
    protected class BackupsArrayAdapter extends ArrayAdapter<GenCloudBackupItem> {

        /**
         * text1 is the view ArrayAdapter fills with the item's toString; getView overwrites it
         * right after.
         */
        public BackupsArrayAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the two-line row, so only the texts need setting
            // here.
            View view = super.getView(position, convertView, parent);
            GenCloudBackupItem item = getItem(position);
            ((TextView)view.findViewById(android.R.id.text1)).setText(formatDate(item));
            ((TextView)view.findViewById(android.R.id.text2)).setText(
                    getString(R.string.GenRestoreItemDetailFmt, item.backupDeviceName, item.backupSize));
            return view;
        }
    }

    /**
     * Filled only by onBackupsListed; it keeps the order the manager delivers.
     */
    protected BackupsArrayAdapter backupsAdapter;

    /**
     * Static and stateless. It uses the same medium-date, short-time style as the backup screen's
     * last-backup label.
     */
    private static String formatDate(GenCloudBackupItem item) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.backupDate);
    }

    private void showAlert(int titleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        builder.create().show();
    }

    /**
     * Refused, like the Settings rows, while a puzzle screen is open; otherwise confirmed first,
     * since the backup replaces the current progress. The wait dialog marks a restore started here.
     */
    private void restoreBackup(final GenCloudBackupItem item) {
        if (GenPuzzleActivity.currentPuzzleActivity != null) {
            showAlert(R.string.GenInfoAlertTitle, R.string.GenBackupRestoreDisabledMessage);
            return;
        }
        // While the list is still loading or a restore is running, the dialog is up and the tap is
        // ignored.
        if (isShowingWaitDialog()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(getString(R.string.GenRestoreWarningAlertMessageFmt, item.backupDeviceName, formatDate(item)))
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleOk, (dialog, which) -> {
                    // The wait dialog appears only after OK; Cancel leaves the screen idle with no
                    // restore started.
                    showWaitDialog(R.string.GenActivityMessagePleaseWait);
                    GenCloudBackupManager.getSharedManager().restore(item);
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_restore);
        setCustomActionBar(R.layout.activity_settings_backup_action_bar);

        // The adapter must exist before listBackups is called, because the callback adds to it.
        backupsAdapter = new BackupsArrayAdapter(this);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(backupsAdapter);
        listView.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) ->
                restoreBackup(backupsAdapter.getItem(position)));

        // This same wait dialog is what hides in onBackupsListed. Until then, restoreBackup
        // refuses taps.
        showWaitDialog(R.string.GenActivityMessagePleaseWait);
        GenCloudBackupManager.getSharedManager().listBackups(onBackupsListed);
    }

    @Override
    protected void onStart() {
        GenNotificationCenter.getSharedCenter().addObserver("systemRestoreSuccess", null, onRestoreSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemRestoreFailure", null, onRestoreFailure);

        super.onStart();
    }

    @Override
    protected void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onRestoreSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onRestoreFailure);

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    @Override
    public void onUpPressed(View view) {
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    /**
     * The empty label becomes the list's empty view only once the list has arrived.
     */
    private final GenCloudBackupManager.OnBackupsListedListener onBackupsListed = (ArrayList<GenCloudBackupItem> items, String error) -> {
        // The listing can finish after the activity is gone; touching its views or dialogs then is
        // skipped.
        if (isDestroyed()) return;
        hideWaitDialog();
        // A null list is the failure case, shown with a fixed message. An empty list is a success
        // and ends with the empty label shown.
        if (items == null) {
            showAlert(R.string.GenErrorAlertTitle, R.string.GenRestoreListFailureAlertMessage);
            return;
        }
        // Clearing first keeps a second delivery from doubling the rows.
        backupsAdapter.clear();
        backupsAdapter.addAll(items);
        ((ListView)findViewById(R.id.listview)).setEmptyView(findViewById(R.id.emptyLabel));
    };

    private final GenNotificationCenter.Observer onRestoreSuccess = notification -> {
        // Only a restore started here, whose wait dialog is still up, gets the success alert.
        if (isShowingWaitDialog()) {
            hideWaitDialog();
            showAlert(R.string.GenInfoAlertTitle, R.string.GenRestoreSuccessAlertMessage);
        }
    };

    private final GenNotificationCenter.Observer onRestoreFailure = notification -> {
        // Likewise, the failure alert shows only for a restore this screen is waiting on.
        if (isShowingWaitDialog()) {
            hideWaitDialog();
            showAlert(R.string.GenErrorAlertTitle, R.string.GenRestoreFailureAlertMessage);
        }
    };
}

/*
 * Each tap on "backup now" passes two guards (no open puzzle screen, no wait dialog) and then
 * starts GenCloudBackupManager.backup() with the wait dialog showing. The outcome comes back only
 * as a systemBackupSuccess or systemBackupFailure notification, observed between onStart and
 * onStop, and the wait dialog tells a backup started here from any other. The interval button
 * opens the interval screen for a result, and both its return and a successful backup rebuild the
 * labels from the manager's stored values.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Backs up now through GenCloudBackupManager and shows the result, the last backup's date and the
 * automatic backup interval, which GenSettingsAutoBackupActivity picks.
 */
public class GenSettingsBackupActivity extends GenericActivity {

    /**
     * Used only to recognise the interval screen's return in onActivityResult; its result code is
     * not checked.
     */
    private static final int AUTO_BACKUP_REQUEST_CODE = 1;

    /**
     * Any interval other than the three offered shows as off, as in GenSettingsAutoBackupActivity.
     */
    private void updateLabels() {
        // Zero stands for "never backed up". Any other value is read as seconds, hence the ×1000
        // below, because Date takes milliseconds: 1,700,000,000 s becomes 1,700,000,000,000 ms.
        long lastBackupTime = GenCloudBackupManager.getSharedManager().getLastBackupTime();
        TextView lastBackupLabel = findViewById(R.id.lastBackupLabel);
        if (lastBackupTime == 0) {
            lastBackupLabel.setText(R.string.GenLayoutLastBackupNever);
        }
        else {
            String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(lastBackupTime * 1000));
            lastBackupLabel.setText(getString(R.string.GenLayoutLastBackupFmt, date));
        }

        long interval = GenCloudBackupManager.getSharedManager().getAutoBackupInterval();
        int intervalRes = R.string.GenLayoutIntervalOff;
        // The match must be exact in seconds. A stored interval of two days (2 × SECONDS_PER_DAY)
        // matches none of the three and keeps the "off" text.
        if (interval == GenAppUtils.SECONDS_PER_DAY)
            intervalRes = R.string.GenLayoutIntervalDaily;
        else if (interval == GenAppUtils.SECONDS_PER_WEEK)
            intervalRes = R.string.GenLayoutIntervalWeekly;
        else if (interval == GenAppUtils.SECONDS_PER_MONTH)
            intervalRes = R.string.GenLayoutIntervalMonthly;
        ((Button)findViewById(R.id.autoBackupButton)).setText(getString(R.string.GenLayoutAutoBackupFmt, getString(intervalRes)));
    }

    private void showAlert(int titleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_backup);
        setCustomActionBar(R.layout.activity_settings_backup_action_bar);

        updateLabels();
    }

    @Override
    protected void onStart() {
        GenNotificationCenter.getSharedCenter().addObserver("systemBackupSuccess", null, onBackupSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemBackupFailure", null, onBackupFailure);

        super.onStart();
    }

    @Override
    protected void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onBackupSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onBackupFailure);

        super.onStop();
    }

    /**
     * Refused, like the Settings rows, while a puzzle screen is open. The wait dialog marks a
     * backup started here.
     */
    public void backupNowButtonAction(View view) {
        // A backup is not started while a puzzle screen is running; the static field is non-null
        // then.
        if (GenPuzzleActivity.currentPuzzleActivity != null) {
            showAlert(R.string.GenInfoAlertTitle, R.string.GenBackupRestoreDisabledMessage);
            return;
        }
        // A second tap while a backup started here is still running is dropped, so at most one
        // backup from this screen waits for its notification.
        if (isShowingWaitDialog()) return;
        showWaitDialog(R.string.GenActivityMessagePleaseWait);
        GenCloudBackupManager.getSharedManager().backup();
    }

    /**
     * Started for a result, so the interval screen shows its back button; the label is refreshed
     * when it returns.
     */
    public void autoBackupButtonAction(View view) {
        Intent intent = new Intent(this, GenericApplication.getConcreteClass(GenSettingsAutoBackupActivity.class));
        startActivityForResult(intent, AUTO_BACKUP_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The labels are refreshed whatever the interval screen returned, including a plain back
        // press, since it may already have stored a new interval.
        if (requestCode == AUTO_BACKUP_REQUEST_CODE) {
            updateLabels();
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-out animation is set after super so it applies to the finishing transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    @Override
    public void onUpPressed(View view) {
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    private final GenNotificationCenter.Observer onBackupSuccess = notification -> {
        // Without the wait dialog the backup was not started here (or the screen was recreated),
        // so the notification is ignored. updateLabels runs before the alert so the date already
        // shows the new backup.
        if (isShowingWaitDialog()) {
            hideWaitDialog();
            updateLabels();
            showAlert(R.string.GenInfoAlertTitle, R.string.GenBackupSuccessAlertMessage);
        }
    };

    private final GenNotificationCenter.Observer onBackupFailure = notification -> {
        // As on success, only a backup started from this screen hides the dialog and shows the
        // error alert.
        if (isShowingWaitDialog()) {
            hideWaitDialog();
            showAlert(R.string.GenErrorAlertTitle, R.string.GenBackupFailureAlertMessage);
        }
    };
}

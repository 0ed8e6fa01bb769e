package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

/**
 * Asks the player to rate the app once it has been used enough
 *
 * The counts live in the preferences file named after the package (Context.getPackageName(), the
 * file where GenericApplication keeps its own rating keys):
 *   "appiraterFirstUseDate"   long, ms since 1970: the first appLaunched
 *   "appiraterUseCount"       int: one per appLaunched
 *   "appiraterSigEventCount"  int: significant events (nothing in the app records them, so only a
 *                             test or a later caller sets it)
 *   "appiraterReminderDate"   long, ms since 1970: the last "remind me later" (absent: never)
 *
 * The prompt shows when uses >= usesUntilPrompt, days since the first use >= daysUntilPrompt,
 * significant events >= sigEventsUntilPrompt, timeBeforeReminding days have passed since the
 * last "remind me later", and then the delegate agrees (after a decline or a rating, the delegate
 * decides when to ask again). It shows over GenericApplication.getCurrentActivity().
 */
public class Appirater {

    // Preferences keys
    static final String KEY_FIRST_USE_DATE = "appiraterFirstUseDate";
    static final String KEY_USE_COUNT = "appiraterUseCount";
    static final String KEY_SIG_EVENT_COUNT = "appiraterSigEventCount";
    static final String KEY_REMINDER_DATE = "appiraterReminderDate";

    private static final long MS_PER_DAY = GenAppUtils.SECONDS_PER_DAY * 1000;

    // The instance handed to the delegate
    private static final Appirater sharedInstance = new Appirater();

    private static int usesUntilPrompt;
    private static int daysUntilPrompt;
    private static int sigEventsUntilPrompt;
    // Days
    private static int timeBeforeReminding;
    private static AppiraterDelegate delegate;

    // hide default constructor
    private Appirater() {
    }

    public static void setUsesUntilPrompt(int uses) {
        usesUntilPrompt = uses;
    }

    public static void setDaysUntilPrompt(int days) {
        daysUntilPrompt = days;
    }

    public static void setSigEventsUntilPrompt(int events) {
        sigEventsUntilPrompt = events;
    }

    /**
     * @param days days to wait after "remind me later"
     */
    public static void setTimeBeforeReminding(int days) {
        timeBeforeReminding = days;
    }

    public static void setDelegate(AppiraterDelegate appiraterDelegate) {
        delegate = appiraterDelegate;
    }

    /**
     * Counts one use (noting the first use's date) and, if allowed, checks whether to prompt
     *
     * @param canPromptForRating true to check the conditions and prompt now
     */
    public static void appLaunched(boolean canPromptForRating) {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        if (!sp.contains(KEY_FIRST_USE_DATE)) {
            editor.putLong(KEY_FIRST_USE_DATE, new Date().getTime());
        }
        editor.putInt(KEY_USE_COUNT, sp.getInt(KEY_USE_COUNT, 0) + 1);
        editor.commit();
        Log.d("Appirater: use %d", sp.getInt(KEY_USE_COUNT, 0));

        if (canPromptForRating) {
            checkRatingConditionsAndPrompt();
        }
    }

    /**
     * Shows the rating alert over the current activity when the conditions hold and the delegate
     * agrees
     */
    public static void checkRatingConditionsAndPrompt() {
        if (!ratingConditionsHaveBeenMet()) return;
        if (delegate != null && !delegate.appiraterShouldDisplayAlert(sharedInstance)) return;
        Activity activity = GenericApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            Log.d("Appirater: no activity to prompt over");
            return;
        }
        showRatingAlert(activity);
    }

    private static SharedPreferences getPreferences() {
        Context context = GenericApplication.getAppContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static boolean ratingConditionsHaveBeenMet() {
        SharedPreferences sp = getPreferences();
        long now = new Date().getTime();
        if (sp.getInt(KEY_USE_COUNT, 0) < usesUntilPrompt) return false;
        if (now - sp.getLong(KEY_FIRST_USE_DATE, now) < daysUntilPrompt * MS_PER_DAY) return false;
        if (sp.getInt(KEY_SIG_EVENT_COUNT, 0) < sigEventsUntilPrompt) return false;
        if (sp.contains(KEY_REMINDER_DATE) && now - sp.getLong(KEY_REMINDER_DATE, 0) < timeBeforeReminding * MS_PER_DAY) return false;
        return true;
    }

    private static void showRatingAlert(final Activity activity) {
        String familyName = GenAppUtils.getLocalizedFamilyName();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Only the three buttons close the alert.
        builder.setTitle(activity.getString(R.string.AppiraterAlertTitleFmt, familyName))
                .setMessage(activity.getString(R.string.AppiraterAlertMessageFmt, familyName))
                .setCancelable(false)
                .setPositiveButton(R.string.AppiraterButtonTitleRate, (dialog, which) -> {
                    if (delegate != null) {
                        delegate.appiraterDidOptToRate(sharedInstance);
                    }
                    openStorePage(activity);
                })
                .setNeutralButton(R.string.AppiraterButtonTitleRemindLater, (dialog, which) -> {
                    getPreferences().edit().putLong(KEY_REMINDER_DATE, new Date().getTime()).commit();
                })
                .setNegativeButton(R.string.AppiraterButtonTitleNoThanks, (dialog, which) -> {
                    if (delegate != null) {
                        delegate.appiraterDidDeclineToRate(sharedInstance);
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the app's page in a store app through a market: link, when some app handles it
     */
    private static void openStorePage(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ex) {
            Log.w("Appirater: nothing opens %s", uri.toString());
        }
    }
}

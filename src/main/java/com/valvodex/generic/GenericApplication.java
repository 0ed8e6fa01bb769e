/*
 * Sets up the Android application process. On create it configures ACRA crash reporting, seeds the
 * rating-prompt preferences, sets Appirater with this class as delegate, and tracks foreground
 * state through process lifecycle events. The first resumed activity posts appInitialize to the
 * main looper. That method runs the managers' timed actions, starts network monitoring, builds the
 * built-in volumes and picks a default puzzle. On the volumes list it also shows the first-run
 * welcome or an auto-backup suggestion. The context, class overrides, backup-support cache and
 * rating flags are static, so onCreate must run before any getter that reads the context.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.xml.sax.SAXException;

/**
 * The generic application class
 * Performs general setup for the application.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.DIALOG,
        formUri = "https://reports.example/acra_report.aspx",
        formKey = "",
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.USER_COMMENT,
                ReportField.STACK_TRACE,
                ReportField.DISPLAY,
                ReportField.CRASH_CONFIGURATION,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.PRODUCT,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE
        },
        resToastText = 1000,
        resDialogText = 1000,
        resDialogCommentPrompt = 1000
)
public abstract class GenericApplication extends Application implements IPuzzleProgressCalculator, AppiraterDelegate {
    // App context
    private static Context context;

    // Called once from appInitialize to build the bundled volumes. Any exception it throws is
    // caught and logged there. Afterwards the family's first volume and that volume's first puzzle
    // are read when no current volume is set.
    protected abstract void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;

    /**
     * Returns the app active flag and clears it
     *
     * @return the flag value before it was cleared
     */
    public static Boolean consumeActiveFlag() {
        // Read-and-clear: the first call after class load returns true, and later calls return
        // false until the field is set again.
        Boolean lastActiveFlag = appActiveFlag;
        appActiveFlag = false;
        return lastActiveFlag;
    }

    /**
     * Create a concrete object from static class
     */
    public static Object createConcreteObject(Class<?> rawClass, Object[] args) {
        // Resolves a registered override first, so callers naming a base class get the subclass
        // registered in concreteClasses.
        Class<?> concreteClass = getConcreteClass(rawClass);

        try {
            Object result = null;
            if (args == null) {
                // Null args selects the public no-argument constructor.
                result = concreteClass.getConstructor().newInstance();
            } else {
                // Parameter types come from each argument's runtime class, and getConstructor
                // matches them exactly. A constructor declared with a supertype, interface or
                // primitive parameter (for example int for an Integer argument) is therefore not
                // found, and null is returned through the catch. A null element throws inside the
                // loop and ends the same way.
                Class[] argsTypes = new Class[args.length];
                for (int ic = 0; ic < args.length; ++ic) {
                    argsTypes[ic] = args[ic].getClass();
                }
                result = concreteClass.getConstructor(argsTypes).newInstance(args);
            }
            return result;
        } catch (Exception ex) {
            // Lookup, access and constructor failures all land here. The class name and arguments
            // are logged and the caller receives null, so callers must check for it.
            Log.e("Concrete object creation failed for %s (%s)", rawClass.getName(), (args != null) ? Arrays.toString(args) : "");
            return null;
        }
    }

    /** Getters **/

    public static Context getAppContext() {
        return context;
    }
    public static Resources getAppResources() {
        // Reads the static context stored in onCreate; before onCreate it is null and this throws
        // NullPointerException.
        return context.getResources();
    }
    public static Class<?> getConcreteClass(Class<?> rawClass) {
        // The lookup key is rawClass.getName(), the fully qualified name; with no entry the raw
        // class itself is returned.
        Class<?> result = rawClass;
        String rawClassName = rawClass.getName();
        if (concreteClasses.containsKey(rawClassName)) {
            result = concreteClasses.get(rawClassName);
        }
        return result;
    }
    public static Activity getCurrentActivity(){
        // The saved application context is cast back to this class to reach the instance field.
        // The value is whatever setCurrentActivity last stored and may be null.
        return ((GenericApplication)context).currentActivity;
    }
    public static Boolean getIsBackupAndRestoreSupported() {
        // The resource boolean is read once and cached in two static fields; later calls return
        // the cache without touching resources.
        if (isBackupAndRestoreSupportedChecked) {
            return isBackupAndRestoreSupported;
        } else {
            isBackupAndRestoreSupported = context.getResources().getBoolean(R.bool.isBackupAndRestoreSupported);
            isBackupAndRestoreSupportedChecked = true;
            return isBackupAndRestoreSupported;
        }
    }

    protected void appInitialize() {
        // Runs on the main thread, posted 500 ms after the first activity resume, and only once
        // per callback registration.
        Log.d("Generic Application: initial create started");
        {
            // Configuration manager timed actions
            GenConfigurationManager.getSharedManager().performTimedActions();

            // In-app purchase manager timed actions
            GenInAppPurchaseManager.getSharedManager().performTimedActions();

            // Server info manager timed actions
            GenServerInfoManager.getSharedManager().performTimedActions();

            // Cloud backup timed actions
            if (getIsBackupAndRestoreSupported()) {
                // Cloud backup timed actions run only when the resource flag enables backup and
                // restore.
                GenCloudBackupManager.getSharedManager().performTimedActions();
            }

            // Set up network manager monitoring
            GenNetworkManager.getSharedManager().startMonitoring();

            // Handle internet connection resumes.
            GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, new GenNotificationCenter.Observer() {
                @Override
                public void onNotification(GenNotificationCenter.Notification notification) {
                    // The configuration and purchase timed actions are repeated only when the
                    // network is reachable and the current activity is not a puzzle screen. A null
                    // current activity fails instanceof and so allows the refresh.
                    if (GenNetworkManager.getSharedManager().isReachable() && !(getCurrentActivity() instanceof GenPuzzleActivity)) {
                        // Configuration manager timed actions
                        GenConfigurationManager.getSharedManager().performTimedActions();

                        // In-app purchase manager timed actions
                        GenInAppPurchaseManager.getSharedManager().performTimedActions();
                    }
                }
            });

            // Create internal volumes and set default position
            GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
            try {
                builtinVolumes();

                // The default position is set only when no current volume exists, as on first run:
                // the first volume and its first puzzle become current. A null or failing lookup
                // throws here and is logged by the catch below, leaving no default stored.
                if (volumesManager.getCurrentVolume() == null) {
                    GenVolumesManager.Volume firstVolume = volumesManager.getFamily().getVolumeAtIndex(0);
                    volumesManager.setCurrentVolumeId(firstVolume.getVolumeId());
                    volumesManager.setCurrentPuzzleId(firstVolume.getPuzzleAtIndex(0).getPuzzleId());
                }
            } catch (Exception ex) {
                Log.e("Generic Application: Failed to build internal volumes. Error: %s", ex.getMessage());
            }
        }
        Log.d("Generic Application: initial create and load completed");
    }

    @Override
    public void appiraterDidDeclineToRate(Appirater appirater) {
        // Save current date to app preferences
        Context context = GenericApplication.getAppContext();
        // Rating data lives in the preferences file named after the package. This is separate from
        // the family-named file that holds AppWasRun.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor spEditor = sp.edit();
        // Records now as the last prompt and marks a prompt as shown, so
        // appiraterShouldDisplayAlert uses the 90-day interval from here on. Commit writes
        // synchronously.
        spEditor.putLong("cpAppiraterLastPromptDate", new Date().getTime());
        spEditor.putBoolean("cpAppiraterAlreadyPrompt", true);
        spEditor.commit();
    }

    @Override
    public void appiraterDidOptToRate(Appirater appirater) {
        // Save current date to app preferences
        Context context = GenericApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor spEditor = sp.edit();
        // Same record as on decline, so after opting to rate the next prompt also waits the 90-day
        // interval.
        spEditor.putLong("cpAppiraterLastPromptDate", new Date().getTime());
        spEditor.putBoolean("cpAppiraterAlreadyPrompt", true);
        spEditor.commit();
    }

    @Override
    public boolean appiraterShouldDisplayAlert(Appirater appirater) {
        // Only when app is on foreground
        boolean result = canPromptForRating;
        if (result) {
            // The permission is consumed: one true value allows at most one date check, whatever
            // its outcome.
            canPromptForRating = false;

            // Get last rate asking date
            Context context = GenericApplication.getAppContext();
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            long lastAskDate = sp.getLong("cpAppiraterLastPromptDate", 0);
            boolean alreadyPrompt = sp.getBoolean("cpAppiraterAlreadyPrompt", false);
            // The 24L makes the product long. 90 days is 90*24*60*60*1000 = 7,776,000,000 ms,
            // beyond int range; 15 days is 1,296,000,000 ms.
            long interval = (alreadyPrompt ? 90 : 15) * 24L * 60 * 60 * 1000;

            // If last asking was 15 or 90 day before we can ask again
            result = new Date().getTime() - lastAskDate >= interval;
        }

        return result;
    }

    /**
     * Do some actions when app is run first time
     * @param sourceActivity activity that the first run actions are performed
     */
    protected void firstTimeActions(final Activity sourceActivity) {
        AlertDialog.Builder helpDialogBuilder = new AlertDialog.Builder(sourceActivity);
        // Get localized family name as string object
        String familyName = GenAppUtils.getLocalizedFamilyName();

        // Format title
        String titleFormat = getResources().getString(R.string.GenWelcomeAlertTitleFmt);
        // The localized family name is substituted into the title format string.
        String alertTitle = String.format(titleFormat, familyName);

        // If backup and restore is supported
        if (getIsBackupAndRestoreSupported()) {
            // Non-cancelable, so back or an outside touch cannot dismiss it, and Cancel only
            // closes it. The positive button opens settings through getConcreteClass, so a
            // registered subclass replaces GenSettingsActivity.
            helpDialogBuilder.setTitle(alertTitle)
                    .setMessage(R.string.GenRestoreTipAlertMessage)
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleOpenSettings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Class activityClass = getConcreteClass(GenSettingsActivity.class);

                            Intent myIntent = new Intent(sourceActivity, activityClass);
                            sourceActivity.startActivity(myIntent);
                            sourceActivity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                        }
                    });
        }
        // Backup and restore not supported
        else {
            // Same dialog shape when backup is unsupported, but with the welcome message and a
            // button that opens the help screen.
            helpDialogBuilder.setTitle(alertTitle)
                    .setMessage(R.string.GenWelcomeAlertMessage)
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleSeeRules, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Class activityClass = getConcreteClass(GenHelpActivity.class);
                            Intent myIntent = new Intent(sourceActivity, activityClass);
                            sourceActivity.startActivity(myIntent);
                            sourceActivity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                        }
                    });
        }

        // The dialog is built on the activity passed in, because it is shown from a delayed post
        // that captured that activity.
        AlertDialog helpDialog = helpDialogBuilder.create();
        helpDialog.show();

        // Set AppWasRun variable
        SharedPreferences sp = getSharedPreferences(GenAppUtils.getFamilyName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("AppWasRun", true);
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize ACRA
        ACRA.init(this);
        // overwrite default text that appears in the report dialog and the report comment prompt
        ACRA.getConfig().setResToastText(R.string.AcraCrashToastText);
        // The toast, dialog and comment-prompt text ids from the annotation are replaced with
        // these string resources after ACRA.init.
        ACRA.getConfig().setResDialogText(R.string.AcraCrashDialogText);
        ACRA.getConfig().setResDialogCommentPrompt(R.string.AcraCrashCommentPrompt);

        // Save application context
        context = getApplicationContext();

        // Set rating prompt
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        // Seeds the last prompt date on first launch only. The first rating prompt then waits 15
        // days from first launch; with the default 0 it would be allowed at once.
        if (!sp.contains("cpAppiraterLastPromptDate")) {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putLong("cpAppiraterLastPromptDate", new Date().getTime());
            spEditor.commit();
        }
        Appirater.setUsesUntilPrompt(0);
        Appirater.setDaysUntilPrompt(0);
        Appirater.setSigEventsUntilPrompt(10);
        Appirater.setTimeBeforeReminding(5);
        // Registering this class as delegate routes the display decision to
        // appiraterShouldDisplayAlert and stores prompt dates on decline or opt-in.
        Appirater.setDelegate(this);
        Appirater.appLaunched(false);

        // Subscribe to the app lifecycle events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source,
                                       Lifecycle.Event event) {
                // A process-wide pause clears any pending rating permission, so a permission
                // granted before backgrounding is not used after return. Resume restores only the
                // foreground flag.
                if (event == Lifecycle.Event.ON_PAUSE) {
                    canPromptForRating = false;
                    isAppInForeground = false;
                } else if (event == Lifecycle.Event.ON_RESUME) {
                    isAppInForeground = true;
                }
            }
        });

        // For any activity callbacks
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Per-registration flag, so appInitialize is scheduled once even though this callback
            // stays registered while splash activities resume.
            boolean initializing = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(final Activity activity) {
                if (!initializing) {
                    // The progress calculator is set before appInitialize is posted. appInitialize
                    // then runs on the main thread 500 ms later, after this resume has returned.
                    GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(GenericApplication.this);
                    initHandler.postDelayed(() -> {
                        appInitialize();
                    }, 500);
                    initializing = true;
                }

                // The first-run and backup checks run only for the volumes list. Because this
                // callback unregisters at the first non-splash resume, they happen only if the
                // volumes list is that activity.
                if (activity instanceof GenVolumesListActivity) {
                    SharedPreferences sp = getSharedPreferences(GenAppUtils.getFamilyName(), MODE_PRIVATE);
                    boolean appWasRun = sp.getBoolean("AppWasRun", false);

                    // If it's first app run
                    if (!appWasRun) {
                        // Show welcome alert
                        initHandler.postDelayed(() -> {
                            // Runs 1000 ms later with the captured activity; firstTimeActions then
                            // sets AppWasRun, so later launches take the else branch.
                            firstTimeActions(activity);
                        }, 1000);

                        // Suggest to turn on automatic save after 7 days
                        if (GenericApplication.getIsBackupAndRestoreSupported()) {
                            // Timestamps here are in seconds: now plus one week.
                            long autoBackupSuggestTimestamp = new Date().getTime() / 1000 + GenAppUtils.SECONDS_PER_WEEK;
                            GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(autoBackupSuggestTimestamp);
                        }
                    }
                    // If app was run before
                    else {
                        // Suggest to turn on automatic save every 90 days if it's turned off
                        if (GenericApplication.getIsBackupAndRestoreSupported()) {
                            long currentTimestamp = new Date().getTime() / 1000;
                            long autoBackupSuggestTimestamp = GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime();
                            long autoBackupInterval = GenCloudBackupManager.getSharedManager().getAutoBackupInterval();

                            // Suggests only when the stored interval is Long.MAX_VALUE and the
                            // suggest time has passed. Example: with the suggest time set to first
                            // run plus SECONDS_PER_WEEK, the first suggestion comes on the first
                            // volumes-list resume after that point.
                            if (autoBackupInterval == Long.MAX_VALUE && currentTimestamp > autoBackupSuggestTimestamp) {
                                initHandler.postDelayed(() -> {
                                    suggestAutoBackup(activity);
                                }, 1000);

                                // Set next suggest timestamp
                                long suggestInterval = 90 * GenAppUtils.SECONDS_PER_DAY;
                                // The next suggest time, 90 times SECONDS_PER_DAY ahead, is stored
                                // at once, before the delayed dialog appears. A dismissed
                                // suggestion therefore still waits the full interval.
                                autoBackupSuggestTimestamp = currentTimestamp + suggestInterval;
                                GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(autoBackupSuggestTimestamp);
                            }
                        }
                    }
                }

                // Stop listening all activities but splash
                if (!(activity instanceof GenSplashActivity)) {
                    // Stop listening to activity lifecycle calls
                    unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivityStopped(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void setCurrentActivity(Activity currentActivity) {
        // Stored on the application instance; getCurrentActivity reads it back through the static
        // context, and the reachability observer checks it.
        this.currentActivity = currentActivity;
    }

    /**
     * Suggest turning on automatic backup
     */
    protected void suggestAutoBackup(final Activity sourceActivity) {
        AlertDialog.Builder autoBackupDialogBuilder = new AlertDialog.Builder(sourceActivity);

        // Non-cancelable. The positive button opens auto-backup settings through getConcreteClass,
        // so a registered subclass is launched instead when present.
        autoBackupDialogBuilder.setTitle(R.string.GenAutoBackupAlertTitle)
                .setMessage(R.string.GenAutoBackupAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleOpenSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Class activityClass = getConcreteClass(GenSettingsAutoBackupActivity.class);

                        Intent myIntent = new Intent(sourceActivity, activityClass);
                        sourceActivity.startActivity(myIntent);
                        sourceActivity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                    }
                });

        AlertDialog autoBackupDialog = autoBackupDialogBuilder.create();
        autoBackupDialog.show();
    }

    /** Members **/
    // Maps class names to their customized concrete classes
    protected static HashMap<String, Class<?>> concreteClasses = new HashMap<String, Class<?>>();
    // App active flag
    private static Boolean appActiveFlag = true;
    // The Checked flag marks whether the resource value has already been loaded into the field
    // below.
    private static Boolean isBackupAndRestoreSupportedChecked = false;
    private static Boolean isBackupAndRestoreSupported = false;
    // Set true only through setCanPromptForRating while in foreground. It is cleared on process
    // pause and on each appiraterShouldDisplayAlert check.
    private static boolean canPromptForRating = false;
    // Flips with process ON_PAUSE and ON_RESUME events and gates setCanPromptForRating.
    private static boolean isAppInForeground = true;
    private Activity currentActivity = null;
    // Bound to the main looper, so delayed initialization and dialogs run on the UI thread.
    private Handler initHandler = new Handler(Looper.getMainLooper());

    public static void setCanPromptForRating(boolean state) {
        // A request made while paused is dropped because it is ANDed with the foreground flag; a
        // request of false always clears the permission.
        canPromptForRating = state && isAppInForeground;
    }

    // Depth-first recursive walk that logs each path. Recursion stops at files and at directories
    // whose listFiles returns null, as it does for unreadable directories or I/O errors.
    private void printDir(File dir) {
        Log.d(dir.getAbsolutePath());
        if (dir.isFile()) {
            return;
        } else {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            } else {
                for (File f : files) {
                    printDir(f);
                }
            }
        }
    }
}

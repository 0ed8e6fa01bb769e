package com.valvodex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

/**
 * Runs the app under Robolectric as Android would: launches activities, lets the clock and the
 * main looper run while background work (downloads, the engine thread) finishes, and follows
 * the activities that are started. Shared by the start (RunApp) and the tests.
 */
public class AppHost {
    // The classes whose static instance (a singleton, the open puzzle screen) a new process starts without
    private static final String[] SINGLETONS = {
            "com.valvodex.generic.GenPuzzleActivity",
            "com.valvodex.generic.GenNotificationCenter", "com.valvodex.generic.GenVolumesManager",
            "com.valvodex.generic.GenNetworkManager", "com.valvodex.generic.GenConfigurationManager",
            "com.valvodex.generic.GenInAppPurchaseManager", "com.valvodex.generic.GenServerInfoManager",
            "com.valvodex.generic.GenCloudBackupManager" };

    /**
     * Clears the app's singletons and the open puzzle screen, as a new process starts without them,
     * and starts the process lifecycle (one owner per process in androidx) and the app's foreground
     * flags afresh: the last run's owner would otherwise pause the last run's app when the next app
     * is created, and never resume the next one
     */
    public static void newProcess() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Object process = ProcessLifecycleOwner.get();
        setField(process, "mRegistry", new LifecycleRegistry((ProcessLifecycleOwner) process));
        setField(process, "mStartedCounter", 0);
        setField(process, "mResumedCounter", 0);
        setField(process, "mPauseSent", true);
        setField(process, "mStopSent", true);
        Class<?> app = Class.forName("com.valvodex.generic.GenericApplication");
        setField(app, "isAppInForeground", true);
        setField(app, "canPromptForRating", false);
    }

    // A field of the object, or a static one of the class when given a Class
    private static void setField(Object target, String name, Object value) throws Exception {
        Class<?> type = (target instanceof Class) ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set((target instanceof Class) ? null : target, value);
    }

    /** Creates, starts and resumes an activity, then lets the app settle */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle(1500);
        return activity;
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, null);
    }

    /** Opens the activity that the given one started last, or returns null */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Advances the clock by the given milliseconds in small steps, running what the main looper has
     * due and giving background threads time to post their results
     */
    public static void settle(long millis) {
        for (long elapsed = 0; elapsed <= millis; elapsed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Keeps a list of registrations, each an observer with an optional name and sender, and calls
 * every matching observer when something is posted. Adding, removing and the matching pass are
 * synchronized on the center, but delivery happens outside the lock over a snapshot, so an
 * observer may add or remove registrations from its own callback. The same observer may be
 * registered several times, and each matching registration calls it once.
 */
package com.valvodex.generic;

import java.util.ArrayList;
import java.util.Map;

/**
 * Delivers named notifications to the observers registered for them, on the caller's thread
 */
public class GenNotificationCenter {
    public interface Observer {
        void onNotification(Notification notification);
    }

    public static class Notification {
        private final String name;
        private final Map userInfo;

        Notification(String name, Map userInfo) {
            this.name = name;
            this.userInfo = userInfo;
        }

        public String getName() {
            return name;
        }
        public Map getUserInfo() {
            return userInfo;
        }
    }

    // One registration: a null name or sender matches any
    private static class Entry {
        String name;
        Object sender;
        Observer observer;
    }

    // singleton
    private static GenNotificationCenter sharedCenter = null;

    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    private GenNotificationCenter() {
    }

    public static GenNotificationCenter getSharedCenter() {
        if (sharedCenter == null) {
            sharedCenter = new GenNotificationCenter();
        }
        return sharedCenter;
    }

    public synchronized void addObserver(String name, Object sender, Observer observer) {
        Entry entry = new Entry();
        entry.name = name;
        entry.sender = sender;
        entry.observer = observer;
        entries.add(entry);
    }

    /**
     * Drops every registration of the observer, whatever its name or sender.
     */
    public synchronized void removeObserver(Observer observer) {
        removeObserver(observer, null, null);
    }

    public synchronized void removeObserver(Observer observer, String name, Object sender) {
        // Walks backwards so that removing entry i leaves the indices still to visit unchanged. A
        // null name or sender here removes the observer's registrations for any name or sender.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.observer == observer && (name == null || name.equals(entry.name))
                    && (sender == null || sender == entry.sender)) {
                entries.remove(i);
            }
        }
    }

    public void postNotification(String name, Object sender, Map userInfo) {
        Log.d("Notification Center: post %s", name);
        Notification notification = new Notification(name, userInfo);

        // Observers may remove themselves while being notified: deliver over a copy
        ArrayList<Entry> targets = new ArrayList<Entry>();
        synchronized (this) {
            for (Entry entry : entries) {
                // A registration whose name or sender is null matches any. Otherwise the name must
                // be equal and the sender must be the very same object, not merely an equal one.
                if ((entry.name == null || entry.name.equals(name)) && (entry.sender == null || entry.sender == sender)) {
                    targets.add(entry);
                }
            }
        }
        for (Entry entry : targets) {
            entry.observer.onNotification(notification);
        }
    }
}

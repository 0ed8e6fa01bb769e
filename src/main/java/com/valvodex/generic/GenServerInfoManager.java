/*
 * Fetches a property-list dictionary from the server's serverinfo.aspx page, stores every
 * top-level entry as a string in the "info" shared preferences and posts "systemServerInfoUpdated"
 * after each successful load. One lazily created instance starts the download on its first
 * request, and performTimedActions asks again until a load succeeds. A non-null infoConnection
 * marks a download in flight, which keeps downloadInfo from starting a second one. The stored
 * "Time offset" entry lets getServerDate shift the device clock.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.Date;
import java.util.Map;

public class GenServerInfoManager {

    // constants
    private static final String configName = "info";
    private static final String CONNECTION_ID = "server info";
    private static final String TIME_OFFSET = "Time offset";

    // singleton
    private static GenServerInfoManager sharedManager = null;

    /**
     * Non-null only while a download runs; the completion listener clears it on both outcomes so a
     * later call can retry.
     */
    private GenURLConnection infoConnection = null;

    /**
     * Becomes true only after a dictionary has been parsed and committed; only init resets it.
     */
    private boolean isLoaded = false;

    private GenServerInfoManager() {
    }

    static public GenServerInfoManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenServerInfoManager();
            sharedManager.init();
        }

        return sharedManager;
    }

    private void init() {
        isLoaded = false;

        performTimedActions();
    }

    protected void buildInfoDictionary(byte[] data) {
        // A parse failure or non-dictionary root is logged and leaves isLoaded false with no
        // notification; because commit follows the loop, a failure part way writes nothing. commit
        // is synchronous, so observers of the notification read the new values.
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(data);
            SharedPreferences.Editor config
                    = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE).edit();
            for (Map.Entry<String, NSObject> item : rootDict.entrySet()) {
                Log.d("Server Info Manager data ->");
                Log.d("   %s: %s", item.getKey(), item.getValue().toString());
                config.putString(item.getKey(), item.getValue().toString());
            }
            config.commit();

            GenNotificationCenter.getSharedCenter().postNotification("systemServerInfoUpdated", this, null);

            isLoaded = true;
        } catch (Exception e) {
            Log.w("Server Info Manager: unreadable info data: %s", e.toString());
        }
    }

    public void downloadInfo() {
        if (infoConnection != null) {
            return;
        }
        final String uri = GenAppUtils.getFullServerURL("serverinfo.aspx");
        Log.i("Server Info Manager: download info from URL: %s", uri);

        infoConnection = new GenURLConnection(
                CONNECTION_ID, new GenURLConnection.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data) {
                if (!isSuccess) {
                    Log.w("Server Info Manager: download error (URL:%s)", uri);
                    infoConnection = null;
                } else {
                    Log.i("Server Info Manager: download success");
                    buildInfoDictionary(data);
                    infoConnection = null;
                }
            }
        });
        infoConnection.execute(uri);
    }

    public Date getServerDate() {
        // The offset is in milliseconds: a stored 5000 yields a date 5 seconds ahead of the device
        // clock.
        return new Date((new Date()).getTime() + getTimeOffset());
    }

    public long getTimeOffset() {
        SharedPreferences config = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        // A missing entry parses as 0, which leaves the device time unchanged.
        String offsetStr = config.getString(TIME_OFFSET, "0");
        return Long.parseLong(offsetStr);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void performTimedActions() {
        Log.i("Server Info Manager: performTimedActions");
        // Once loaded, further calls only log.
        if (!isLoaded) {
            downloadInfo();
        }
    }
}

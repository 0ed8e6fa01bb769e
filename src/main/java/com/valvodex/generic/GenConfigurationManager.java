package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Keeps the server's configuration (a plist dict at GenAppUtils.getConfigurationURL()) in the
 * "config" preferences, and the mobile news page it names in the data dir. The configuration is
 * downloaded once per process run.
 */
public class GenConfigurationManager { // constants

    private static final String configName = "config";
    private static final String CONNECTION_ID = "configuration";
    private static final String CATALOG_URL = "Catalog URL";
    private static final String MOBILE_NEWS_URL = "Mobile News URL";
    private static final String NEWS_FILE = "news.html";

    // singleton
    private static GenConfigurationManager sharedManager = null;

    private GenURLConnection configConnection = null;

    private boolean isLoaded = false;

    private GenConfigurationManager() {
    }

    static public GenConfigurationManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenConfigurationManager();
        }

        return sharedManager;
    }

    /**
     * Downloads the configuration unless it was loaded in this run or a download is running. On
     * success the news page follows; systemConfigUpdated is posted once both are done.
     */
    public void performTimedActions() {
        Log.i("Configuration Manager: performTimedActions");
        if (isLoaded || configConnection != null) {
            return;
        }
        final String uri = GenAppUtils.getConfigurationURL();
        Log.i("Configuration Manager: download configuration from URL: %s", uri);

        configConnection = new GenURLConnection(CONNECTION_ID, new GenURLConnection.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data) {
                if (isSuccess && storeConfiguration(data)) {
                    Log.i("Configuration Manager: download success");
                    downloadNews();
                } else {
                    Log.w("Configuration Manager: download error (URL:%s)", uri);
                    configConnection = null;
                }
            }
        });
        configConnection.execute(uri);
    }

    /**
     * The configured catalog path under the server ("" when none)
     */
    public String getCatalogURL() {
        return getConfig().getString(CATALOG_URL, "");
    }

    /**
     * The local copy of the mobile news page ("" when there is none)
     */
    public String getMobileNewsURL() {
        File file = getNewsFile();
        return file.exists() ? file.getAbsolutePath() : "";
    }

    private SharedPreferences getConfig() {
        return GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
    }

    private File getNewsFile() {
        return new File(GenAppUtils.getDataDirRoot(), NEWS_FILE);
    }

    /**
     * Replaces the stored values with every top-level entry of the plist, as strings
     */
    private boolean storeConfiguration(byte[] data) {
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(data);
            SharedPreferences.Editor config = getConfig().edit();
            config.clear();
            for (Map.Entry<String, NSObject> item : rootDict.entrySet()) {
                Log.d("   %s: %s", item.getKey(), item.getValue().toString());
                config.putString(item.getKey(), item.getValue().toString());
            }
            config.commit();
            return true;
        } catch (Exception e) {
            Log.w("Configuration Manager: bad configuration (%s)", e.getMessage());
            return false;
        }
    }

    /**
     * Fetches the news page into the data dir; a failed fetch keeps the earlier copy, and no news
     * URL removes it
     */
    private void downloadNews() {
        String newsUrl = getConfig().getString(MOBILE_NEWS_URL, "");
        if (newsUrl.length() == 0) {
            getNewsFile().delete();
            finishUpdate();
            return;
        }
        final String uri = GenAppUtils.getFullServerURL(newsUrl);
        Log.i("Configuration Manager: download news from URL: %s", uri);

        configConnection = new GenURLConnection(CONNECTION_ID, new GenURLConnection.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data) {
                if (isSuccess) {
                    try (FileOutputStream output = new FileOutputStream(getNewsFile())) {
                        output.write(data);
                    } catch (Exception e) {
                        Log.w("Configuration Manager: news not saved (%s)", e.getMessage());
                    }
                } else {
                    Log.w("Configuration Manager: news download error (URL:%s)", uri);
                }
                finishUpdate();
            }
        });
        configConnection.execute(uri);
    }

    private void finishUpdate() {
        configConnection = null;
        isLoaded = true;
        GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
    }
}

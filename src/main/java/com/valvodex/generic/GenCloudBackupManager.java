/*
 * Packs the selected preferences files and data files into an in-memory zip, uploads it as a new
 * file in the Drive app data folder, and on restore unpacks such a zip back over the preferences
 * and the data dir. backup, listBackups and restore each do their network and file work on a new
 * thread and hand results to the main thread through one Handler. The three also share one lazily
 * built Drive client. Auto-backup settings and the last backup time live in the "CloudBackup"
 * preferences, and performTimedActions compares them to decide when to call backup.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs up to and restores from Google Drive what GenBackupManager selects: its preferences files
 * and the save.xml, volume.dat and library.dat files of the data dir. A backup is one zip file in
 * the app data folder: "shared_prefs/<name>.xml" per preferences file (the preferences XML format)
 * and "files/<path relative to the data dir>" per data file; its app properties describe the device
 * (GenCloudBackupItem). The Drive client goes to the root URL of the "Drive Server" meta-data,
 * without credentials. Results reach the main thread: systemBackupSuccess, systemBackupFailure
 * {error}, systemRestoreSuccess, systemRestoreFailure {error}; lists through a listener.
 */
public class GenCloudBackupManager {

    public interface OnBackupsListedListener {
        /**
         * items is newest first, or null on failure, when error says why.
         */
        void onBackupsListed(ArrayList<GenCloudBackupItem> items, String error);
    }

    // constants
    private static final String configName = "CloudBackup";
    /**
     * Keys of the "CloudBackup" preferences; all three values are seconds.
     */
    private static final String AUTO_BACKUP_INTERVAL = "Auto backup interval";
    private static final String AUTO_BACKUP_SUGGEST_TIME = "Auto backup suggest time";
    private static final String LAST_BACKUP_TIME = "Last backup time";
    /**
     * Zip entry prefixes: makeBackupData writes both, and restoreBackupData skips any entry
     * carrying neither.
     */
    private static final String PREFS_ENTRY = "shared_prefs/";
    private static final String FILES_ENTRY = "files/";
    private static final String APP_DATA_FOLDER = "appDataFolder";
    // The data files GenBackupManager selects: any path containing one of these
    private static final String[] FILES_TO_BACK = { "save.xml", "volume.dat", "library.dat" };

    // singleton
    private static GenCloudBackupManager sharedManager = null;

    /**
     * Bound to the main looper, so every listener call and notification posted through it runs on
     * the UI thread, whichever worker thread produced the result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built on first use by getDrive and then reused by every later request.
     */
    private Drive drive = null;

    private GenCloudBackupManager() {
    }

    static public GenCloudBackupManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenCloudBackupManager();
        }

        return sharedManager;
    }

    private SharedPreferences getConfig() {
        return GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
    }

    /**
     * Seconds between automatic backups; Long.MAX_VALUE (the default) is off.
     */
    public long getAutoBackupInterval() {
        return getConfig().getLong(AUTO_BACKUP_INTERVAL, Long.MAX_VALUE);
    }

    public void setAutoBackupInterval(long seconds) {
        getConfig().edit().putLong(AUTO_BACKUP_INTERVAL, seconds).apply();
    }

    /**
     * When (seconds since 1970) to suggest turning automatic backup on; 0 until set.
     */
    public long getAutoBackupSuggestTime() {
        return getConfig().getLong(AUTO_BACKUP_SUGGEST_TIME, 0);
    }

    public void setAutoBackupSuggestTime(long seconds) {
        getConfig().edit().putLong(AUTO_BACKUP_SUGGEST_TIME, seconds).apply();
    }

    /**
     * Seconds since 1970 of the last successful backup, 0 if none.
     */
    public long getLastBackupTime() {
        return getConfig().getLong(LAST_BACKUP_TIME, 0);
    }

    /**
     * Backs up when automatic backup is on and its interval has passed since the last backup.
     */
    public void performTimedActions() {
        Log.i("Cloud Backup Manager: performTimedActions");
        long interval = getAutoBackupInterval();
        // Checked before subtracting, so the default "off" value never takes part in the
        // comparison.
        if (interval == Long.MAX_VALUE)
            return;
        long currentTimestamp = new Date().getTime() / 1000;
        // For example, with an interval of 86400 and no backup yet, the last time reads 0, so the
        // first call backs up; after that it waits a day.
        if (currentTimestamp - getLastBackupTime() >= interval) {
            backup();
        }
    }

    /**
     * Uploads a new backup off the main thread; posts systemBackupSuccess or systemBackupFailure.
     */
    public void backup() {
        Log.i("Cloud Backup Manager: backup");
        // Built on the calling thread before the worker starts; its fileProperties become the
        // Drive file's app properties.
        final GenCloudBackupItem item = new GenCloudBackupItem();
        new Thread(() -> {
            try {
                byte[] data = makeBackupData();
                File metadata = new File()
                        .setName(String.format("%s Backup.zip", GenAppUtils.getFamilyName()))
                        .setMimeType("application/zip")
                        .setParents(Collections.singletonList(APP_DATA_FOLDER))
                        .setAppProperties(item.fileProperties());
                Drive.Files.Create create = getDrive().files().create(metadata, new ByteArrayContent("application/zip", data));
                // Sends the whole zip in one request instead of a resumable upload.
                create.getMediaHttpUploader().setDirectUploadEnabled(true);
                // Only the id is requested back, and it is used just for the log line.
                File file = create.setFields("id").execute();
                Log.i("Cloud Backup Manager: backup %s uploaded (%d bytes)", file.getId(), data.length);

                // Written only after the upload returned, so a failed upload leaves the old time
                // and performTimedActions will try again. commit is synchronous, which is fine off
                // the main thread.
                getConfig().edit().putLong(LAST_BACKUP_TIME, new Date().getTime() / 1000).commit();
                handler.post(() -> GenNotificationCenter.getSharedCenter().postNotification("systemBackupSuccess", this, null));
            } catch (Exception e) {
                Log.w("Cloud Backup Manager: backup failed (%s)", e.getMessage());
                postFailure("systemBackupFailure", e);
            }
        }).start();
    }

    /**
     * Lists the backups in the app data folder off the main thread.
     */
    public void listBackups(final OnBackupsListedListener listener) {
        Log.i("Cloud Backup Manager: list backups");
        new Thread(() -> {
            try {
                // Sorted by Drive on creation time, newest first, which is the order the listener
                // is promised.
                List<File> files = getDrive().files().list()
                        .setSpaces(APP_DATA_FOLDER)
                        .setFields("files(id, name, createdTime, size, appProperties)")
                        .setOrderBy("createdTime desc")
                        .execute().getFiles();
                final ArrayList<GenCloudBackupItem> items = new ArrayList<>();
                // A response without a files field yields an empty list rather than a failure.
                if (files != null) {
                    for (File file : files)
                        items.add(new GenCloudBackupItem(file));
                }
                handler.post(() -> listener.onBackupsListed(items, null));
            } catch (Exception e) {
                Log.w("Cloud Backup Manager: list failed (%s)", e.getMessage());
                // String.valueOf turns a missing message into the text "null", so the listener
                // always gets a non-null error when items is null.
                final String error = String.valueOf(e.getMessage());
                handler.post(() -> listener.onBackupsListed(null, error));
            }
        }).start();
    }

    /**
     * Downloads the backup and writes back its preferences and data files off the main thread; the
     * saves it does not hold are removed. On the main thread the volumes manager then loads the
     * library again and the volumes recalculate their progress, and systemVolumesUpdated and
     * systemRestoreSuccess are posted; or systemRestoreFailure.
     */
    public void restore(final GenCloudBackupItem item) {
        Log.i("Cloud Backup Manager: restore %s", item.cloudRecordId);
        new Thread(() -> {
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // The whole backup is downloaded into memory before anything local is touched, so
                // a failed download leaves the local data as it was.
                getDrive().files().get(item.cloudRecordId).executeMediaAndDownloadTo(data);
                restoreBackupData(data.toByteArray());
                Log.i("Cloud Backup Manager: restore %s done", item.cloudRecordId);

                handler.post(() -> {
                    // Runs after the files were rewritten, so the reload and progress
                    // recalculation see the restored data before systemVolumesUpdated and
                    // systemRestoreSuccess go out.
                    GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
                    family.reload();
                    for (GenVolumesManager.Volume volume : family.getVolumes())
                        volume.calculateProgress();
                    // The bonus volume is optional and is recalculated only when the family has
                    // one.
                    if (family.getBonusVolume() != null)
                        family.getBonusVolume().calculateProgress();
                    GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
                    GenNotificationCenter.getSharedCenter().postNotification("systemRestoreSuccess", this, null);
                });
            } catch (Exception e) {
                Log.w("Cloud Backup Manager: restore failed (%s)", e.getMessage());
                postFailure("systemRestoreFailure", e);
            }
        }).start();
    }

    private void postFailure(final String name, Exception e) {
        final HashMap<String, String> userInfo = new HashMap<>();
        // The error text is read here, on the worker thread, and only the map crosses to the main
        // thread.
        userInfo.put("error", String.valueOf(e.getMessage()));
        handler.post(() -> GenNotificationCenter.getSharedCenter().postNotification(name, this, userInfo));
    }

    /**
     * The Drive client for the "Drive Server" root URL; no credentials, the family name as the
     * application name.
     */
    private synchronized Drive getDrive() throws PackageManager.NameNotFoundException {
        // Synchronized because the worker threads of concurrent backup, list and restore calls may
        // all reach here; the first one builds the client.
        if (drive == null) {
            Context context = GenericApplication.getAppContext();
            // A NameNotFoundException here propagates into the caller's catch and ends as a
            // failure notification or listener error.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String rootUrl = app.metaData.getString("Drive Server");
            // The null request initializer means requests carry no authorization.
            drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl(rootUrl)
                    .setApplicationName(GenAppUtils.getFamilyName())
                    .build();
        }
        return drive;
    }

    /**
     * The preferences files GenBackupManager backs up.
     */
    private static String[] getPrefNames() {
        // The last name is the preferences file named after the family.
        return new String[] { "config", "Library", "Cocos2dxPrefsFile", GenAppUtils.getFamilyName() };
    }

    private static void listDataFiles(java.io.File dir, ArrayList<java.io.File> result) {
        // listFiles returns null for a missing or unreadable directory, which ends that branch
        // quietly.
        java.io.File[] listFiles = dir.listFiles();
        if (listFiles == null)
            return;
        for (java.io.File item : listFiles) {
            if (item.isDirectory()) {
                listDataFiles(item, result);
                continue;
            }
            for (String name : FILES_TO_BACK) {
                // The test is on the whole path, not the exact name, so "vol1/save.xml" matches
                // and so does a file such as "save.xml.tmp".
                if (item.getPath().contains(name)) {
                    result.add(item);
                    break;
                }
            }
        }
    }

    private static byte[] makeBackupData() throws IOException {
        Context context = GenericApplication.getAppContext();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The zip is closed by the try block before toByteArray runs, so the returned bytes
        // include the zip's central directory.
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            for (String prefName : getPrefNames()) {
                zip.putNextEntry(new ZipEntry(PREFS_ENTRY + prefName + ".xml"));
                // writePreferences only flushes, leaving the zip stream open for closeEntry and
                // the next entry.
                writePreferences(context.getSharedPreferences(prefName, Context.MODE_PRIVATE), zip);
                zip.closeEntry();
            }

            java.io.File dataDir = context.getFilesDir().getAbsoluteFile();
            ArrayList<java.io.File> files = new ArrayList<>();
            listDataFiles(dataDir, files);
            for (java.io.File file : files) {
                // For example, <data dir>/vol1/save.xml becomes the entry "files/vol1/save.xml".
                String relativePath = dataDir.toPath().relativize(file.toPath()).toString();
                zip.putNextEntry(new ZipEntry(FILES_ENTRY + relativePath));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return data.toByteArray();
    }

    private static void restoreBackupData(byte[] data) throws IOException {
        Context context = GenericApplication.getAppContext();
        java.io.File dataDir = context.getFilesDir().getAbsoluteFile();
        ArrayList<java.io.File> restored = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // An entry must stay inside the data dir
                if (entry.isDirectory() || name.contains(".."))
                    continue;
                // Reads the current entry to its end; the loop reads every entry's bytes this way
                // whatever its prefix.
                byte[] bytes = zip.readAllBytes();
                if (name.startsWith(PREFS_ENTRY) && name.endsWith(".xml")) {
                    // For example, "shared_prefs/config.xml" gives the preferences name "config".
                    String prefName = name.substring(PREFS_ENTRY.length(), name.length() - ".xml".length());
                    readPreferences(context.getSharedPreferences(prefName, Context.MODE_PRIVATE), bytes);
                } else if (name.startsWith(FILES_ENTRY)) {
                    java.io.File file = new java.io.File(dataDir, name.substring(FILES_ENTRY.length()));
                    // Recreates subfolders that existed when the backup was made but are missing
                    // now.
                    file.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }
                    // Recorded so the cleanup below can tell restored saves from local-only ones.
                    restored.add(file);
                }
            }
        }

        // The progress made since the backup goes with the rest
        ArrayList<java.io.File> files = new ArrayList<>();
        // Only save.xml files are removed; a volume.dat or library.dat that the backup lacks
        // stays. For example, if the backup held vol1/save.xml and the device also has
        // vol2/save.xml, vol2's save is deleted.
        listDataFiles(dataDir, files);
        for (java.io.File file : files) {
            if (file.getName().equals("save.xml") && !restored.contains(file))
                file.delete();
        }
    }

    /**
     * Writes the preferences in their XML file format: <map> with <string>, <boolean>, <int>,
     * <long>, <float> and <set> entries.
     */
    private static void writePreferences(SharedPreferences prefs, OutputStream output) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(output, "utf-8");
        // The second argument marks the document standalone.
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "map");
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                serializer.startTag(null, "string").attribute(null, "name", entry.getKey());
                serializer.text((String) value).endTag(null, "string");
            } else if (value instanceof Set) {
                serializer.startTag(null, "set").attribute(null, "name", entry.getKey());
                for (Object item : (Set<?>) value)
                    serializer.startTag(null, "string").text((String) item).endTag(null, "string");
                serializer.endTag(null, "set");
            } else if (value != null) {
                // Values that are not Boolean, Integer or Long fall to the float tag, which among
                // preference value types leaves Float.
                String tag = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" : value instanceof Long ? "long" : "float";
                serializer.startTag(null, tag).attribute(null, "name", entry.getKey());
                serializer.attribute(null, "value", value.toString()).endTag(null, tag);
            }
        }
        serializer.endTag(null, "map");
        serializer.endDocument();
        // Flushes without closing, because the caller owns the output stream.
        serializer.flush();
    }

    /**
     * Replaces the preferences' contents with those of the XML that writePreferences wrote.
     */
    private static void readPreferences(SharedPreferences prefs, byte[] xml) throws IOException {
        // Cleared first, so keys the backup lacks are removed. Nothing is stored until the commit
        // at the end, so a parse error leaves the preferences as they were.
        SharedPreferences.Editor editor = prefs.edit().clear();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml), "utf-8");
            String setName = null;
            Set<String> set = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Checked before the start-tag filter below, because the end of a set is the only
                // end tag that matters: it stores the strings gathered since the matching start
                // tag.
                if (event == XmlPullParser.END_TAG && parser.getName().equals("set")) {
                    editor.putStringSet(setName, set);
                    set = null;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getAttributeValue(null, "name");
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "string":
                        // Inside a set, a string has no name of its own and becomes one member of
                        // the set being built.
                        if (set != null)
                            set.add(parser.nextText());
                        else
                            editor.putString(name, parser.nextText());
                        break;
                    case "boolean":
                        editor.putBoolean(name, Boolean.parseBoolean(value));
                        break;
                    case "int":
                        editor.putInt(name, Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(name, Long.parseLong(value));
                        break;
                    case "float":
                        editor.putFloat(name, Float.parseFloat(value));
                        break;
                    case "set":
                        setName = name;
                        set = new HashSet<>();
                        break;
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            // Wrapped so that parse errors reach restore's catch like any other I/O failure.
            throw new IOException(e);
        }
        editor.commit();
    }
}

/*
 * Describes a stored-files layout, the device, the screen and the app's build, and shows toasts
 * and a share dialog for the rest of the app, all through static methods that get their context
 * from GenericApplication. Folder helpers take a path that either already contains the app's
 * internal files directory or is relative to it. Server and catalog addresses are assembled from
 * manifest meta-data plus settings held by GenConfigurationManager. The family name is read once
 * from meta-data and cached. The toast and dialog helpers post their work to the current
 * activity's UI thread.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nullable;

public class GenAppUtils {

    static {
        // Runs when the class is first initialized; isRuntimeArch64 is bound to this library, so
        // the class cannot be used if loading fails.
        System.loadLibrary("game");
    }

    /**
     * Lets only one share dialog be open at a time: alertAndShare clears it, and the dialog's
     * dismiss listener sets it again.
     */
    private static boolean alertReady = true;

    static public final int DEVICE_PHONE = 0;
    static public final int DEVICE_TABLET = 1;
    static public final int DEVICE_KINDLE = 2;
    static public final int DEVICE_NOOK = 3;

    static String familyName;

    static public final long SECONDS_PER_MINUTE = 60;
    static public final long SECONDS_PER_HOUR = 3600;
    static public final long SECONDS_PER_DAY = 86400;
    static public final long SECONDS_PER_WEEK = 604800;
    /**
     * A month is taken as 30 days: 30 × 86400 = 2592000.
     */
    static public final long SECONDS_PER_MONTH = 2592000;
    /**
     * A year is taken as 365.25 days: 365.25 × 86400 = 31557600.
     */
    static public final long SECONDS_PER_YEAR = 31557600;
    static public final long SECONDS_PER_INFINITY = Long.MAX_VALUE;

    /**
     * A path that already contains the files-directory path is used as given; otherwise it is
     * resolved under that directory. The result of mkdirs is ignored, so the File is returned even
     * if creation failed.
     */
    static public File makeDataDir(String dataDir) {
        Context context = GenericApplication.getAppContext();
        File dir = context.getFilesDir();
        File file = dataDir.contains(dir.getPath()) ? new File(dataDir) : new File(dir, dataDir);
        file.mkdirs();

        return file;
    }

    /**
     * Deletes a file or folder, resolving the path as makeDataDir does, and returns false if it
     * does not exist. With force set, each child is deleted depth-first by a recursive call on
     * "dataDir/child"; the parent is then deleted last.
     */
    static public boolean removeDataDir(String dataDir, boolean force) {
        Context context = GenericApplication.getAppContext();
        String dirPath = context.getFilesDir().getAbsolutePath();
        File file = dataDir.contains(dirPath) ? new File(dataDir) : new File(dirPath, dataDir);
        if (!file.exists())
            return false;

        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            // listFiles returns an empty array, not null, for an empty directory, so without force
            // any directory is refused, even an empty one. Plain files give null and go straight
            // to delete.
            if (!force)
                return false;
            for (File item: listFiles) {
                String newDataDir = String.format("%s/%s", dataDir, item.getName());
                removeDataDir(newDataDir, true);
            }
        }
        return file.delete();
    }

    /**
     * Renames a folder inside the files area; the source must exist and be a directory. An
     * existing target is removed recursively first, but only when force is set; otherwise the call
     * returns false.
     */
    static public boolean renameDataDir(String dataDirOld, String dataDirNew, boolean force) {
        Context context = GenericApplication.getAppContext();
        String dirPath = context.getFilesDir().getAbsolutePath();
        File fileOld = dataDirOld.contains(dirPath) ? new File(dataDirOld) : new File(dirPath, dataDirOld);
        File fileNew = dataDirNew.contains(dirPath) ? new File(dataDirNew) : new File(dirPath, dataDirNew);

        if (!fileOld.exists())
            return false;
        if (!fileOld.isDirectory())
            return false;

        if (fileNew.exists()) {
            // The source was already checked to be a directory, so only force decides here.
            if (fileOld.isDirectory() && force)
                removeDataDir(fileNew.getAbsolutePath(), true);
            else
                return false;
        }

        return fileOld.renameTo(fileNew);
    }

    static public String getDataDirRoot() {
        Context context = GenericApplication.getAppContext();
        File dir = context.getFilesDir();
        return dir.getAbsolutePath();
    }

    /**
     * Counts only the direct entries of a folder. It returns 0 when the path is missing, is a
     * plain file, or cannot be listed.
     */
    static public int getDataDirLength(String dataDir) {
        Context context = GenericApplication.getAppContext();
        String dirPath = context.getFilesDir().getAbsolutePath();
        File file = dataDir.contains(dirPath) ? new File(dataDir) : new File(dirPath, dataDir);
        if (!file.exists() || file.isFile())
            return 0;

        File[] listFiles = file.listFiles();
        if (listFiles == null)
            return 0;

        return listFiles.length;
    }

    static public float getDeviceDensity() {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        return  displayMetrics.density;
    }

    static public Point getDeviceSize() {
        Context context = GenericApplication.getAppContext();
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Tablet or phone comes from the isTablet boolean resource, which can vary with resource
     * qualifiers. This method never returns DEVICE_KINDLE or DEVICE_NOOK.
     */
    static public int getDeviceType() {
        final Context context = GenericApplication.getAppContext();
        return context.getResources().getBoolean(R.bool.isTablet) ? DEVICE_TABLET : DEVICE_PHONE;
    }

    /**
     * Copies the resource metrics into a new object, so callers can change the result without
     * touching the shared Resources instance.
     */
    static public DisplayMetrics getDisplayMetrics() {
        Context context = GenericApplication.getAppContext();
        DisplayMetrics retValue = new DisplayMetrics();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        retValue.setTo(metrics);
        return retValue;
    }

    /**
     * Does nothing when the message is null or empty, or when there is no current activity;
     * otherwise a long toast is shown from the UI thread.
     */
    static public void toastMessage(String message) {
        Activity activity = GenericApplication.getCurrentActivity();
        if (message != null && message.length() > 0 && activity != null) {
            activity.runOnUiThread(() -> {
                Context context = GenericApplication.getAppContext();
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, message, duration);
                toast.show();
            });
        }
    }

    /**
     * Shows a cancelable dialog whose Share button opens a chooser. Calls are ignored while a
     * dialog from an earlier call is still up, when the message is empty, or when there is no
     * activity.
     */
    static public void alertAndShare(String title, String message, @Nullable File[] items) {
        Activity activity = GenericApplication.getCurrentActivity();
        if (!alertReady || message == null || message.length() <= 0 || activity == null)
            return;

        // Cleared before the work is posted, so a second call made before the UI thread runs is
        // already refused.
        alertReady = false;
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("Share", (dialog, id) -> {
                        Intent sharingIntent;
                        // With no files, plain text is shared. Otherwise each file is turned into
                        // a content URI through the "<package>.fileprovider" authority and sent as
                        // PNG streams, which the app's FileProvider configuration must cover.
                        if (items == null) {
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                        } else {
                            sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            sharingIntent.setType("image/png");
                            ArrayList<Uri> uris = new ArrayList<>();
                            for (File item: items) {
                                Uri uri = FileProvider.getUriForFile(GenericApplication.getAppContext(), GenericApplication.getAppContext().getPackageName() + ".fileprovider", item);
                                uris.add(uri);
                            }
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uris);
                        }
                        // Example: family "Puzzle", version "2.1 (64)" and title "Report" give
                        // "Puzzle for Android 2.1 (64) - Report".
                        String subject = String.format("%s for Android %s - %s", getFamilyName(), getAppVersionName(), title);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.GenHelpMoreChooserShareTitle)));
                    })
                    .setOnDismissListener(dialog -> alertReady = true);

            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    static public boolean isDevicePhone() {
        return getDeviceType() == DEVICE_PHONE;
    }

    static public boolean isDeviceTablet() {
        // Any value other than DEVICE_PHONE counts as a tablet.
        return getDeviceType() != DEVICE_PHONE;
    }

    static public boolean isPortrait() {
        Context context = GenericApplication.getAppContext();
        return context.getResources().getBoolean(R.bool.isLandscape) == false;
    }
    static public boolean isLandscape() {
        Context context = GenericApplication.getAppContext();
        return context.getResources().getBoolean(R.bool.isLandscape);
    }

    static public boolean isLargeScreen() {
        Context context = GenericApplication.getAppContext();
        return context.getResources().getBoolean(R.bool.isLargeScreen);
    }

    static public void logMemoryUsage() {
        Runtime info = Runtime.getRuntime();
        // Each byte count is divided by 1048576 to get megabytes; Used is total minus free heap.
        Log.i( "Memory: Max %.3f MB, Total %.3f MB, Free %.3f MB, Used %.3f MB",
                (float)info.maxMemory()/(1024.0f*1024.0f),
                (float)info.totalMemory()/(1024.0f*1024.0f),
                (float)info.freeMemory()/(1024.0f*1024.0f),
                (float)(info.totalMemory()-info.freeMemory())/(1024.0f*1024.0f));
    }

    /**
     * Returns the manifest version name, plus " (64)" when the native check reports a 64-bit
     * runtime. It returns "" if the package lookup fails.
     */
    static public String getAppVersionName() {
        String retValue = "";
        try {
            Context context = GenericApplication.getAppContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            retValue = packageInfo.versionName;
            if (GenAppUtils.isRuntimeArch64())
                retValue += " (64)";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return retValue;
    }

    /**
     * Reads a string from the application's manifest meta-data bundle; a failed package lookup is
     * printed and gives "".
     */
    static private String getAppMetaData(String dataKey) {
        Context context = GenericApplication.getAppContext();
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            return (String)bundle.get(dataKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An empty configured URL gives "catalog_ios/<family name without hyphens>V2.plist". Otherwise
     * "V2" goes before the last dot, so "cat/list.plist" becomes "cat/listV2.plist"; with no dot
     * it is appended. The result is then prefixed with the server address.
     */
    static public String getCatalogURL() {
        GenConfigurationManager configMgr = GenConfigurationManager.getSharedManager();
        StringBuilder fileURL = new StringBuilder(configMgr.getCatalogURL());
        if (fileURL.length() == 0) {
            fileURL.append(String.format("catalog_ios/%s%s.plist", getFamilyName().replace("-", ""), "V2"));
        } else {
            int ofs = fileURL.lastIndexOf(".");
            if (ofs >= 0) {
                fileURL.insert(ofs, "V2");
            } else
                fileURL.append("V2");
        }

        return getFullServerURL(fileURL.toString());
    }

    /**
     * The long version code is cast to int, which keeps only its low 32 bits.
     */
    static public int getAppVersion() {
        int version = 0;
        try {
            Context context = GenericApplication.getAppContext();
            version = (int)PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /**
     * Substitutes "android" for the "$1" placeholder in the configured path, then puts the server
     * address and a slash in front.
     */
    static public String getConfigurationURL() {
        String url = getAppMetaData("Configuration URL");
        url = url.replace("$1", "android");
        return String.format("%s/%s",getAppMetaData("Conceptis Server"), url);
    }

    /**
     * Filled from meta-data on first use, then reused for the life of the process.
     */
    static public String getFamilyName() {
        if (familyName == null)
            familyName = getAppMetaData("BundleName");
        return familyName;
    }

    static public String getFullServerURL(String url) {
        return getFullServerURL(url, null);
    }

    /**
     * Each parameter is added as "&key=value" in HashMap iteration order, so the order is not
     * fixed. The leading ampersand is then dropped, and the rest is appended directly after the
     * path, with no other separator. Keys and values are not encoded.
     */
    static public String getFullServerURL(String url, HashMap<String, String> params) {

        String fullURL = String.format("%s/%s", getAppMetaData("Conceptis Server"), url);

        StringBuilder paramBuilder = new StringBuilder();
        if (params != null) {
            for (String key: params.keySet()) {
                paramBuilder.append(String.format("&%s=%s", key, params.get(key)));
            }
        }
        if (paramBuilder.length() > 0) {
            paramBuilder.replace(0, 1, "");
            fullURL += paramBuilder;
        }

        return fullURL;
    }

    /**
     * Example: "images/logo.png" with AppLanguage "fr" tries "images-fr/logo.png". It returns that
     * path if the asset opens, else the original path.
     */
    static public String getLocalizedAssetPath(String imagePath) {
        Context context = GenericApplication.getAppContext();
        try {
            int lastIndex = imagePath.lastIndexOf("/");
            String name = String.format("%s-%s%s", imagePath.substring(0, lastIndex), context.getString(R.string.AppLanguage), imagePath.substring(lastIndex));
            InputStream stream = context.getAssets().open(name);
            stream.close();
            return name;
        } catch (IOException e) {
            return imagePath;
        }
    }

    /**
     * getRId throws IllegalArgumentException if the meta-data names no existing string resource.
     */
    static public String getLocalizedFamilyName() {
        int res = getRId("string", getAppMetaData("LocalizedBundleName"));
        Context context = GenericApplication.getAppContext();
        return context.getString(res);
    }
    static public String getLocalizedVariantName(String variant) {
        int res = getRId("string",getAppMetaData("VariantName" + variant));
        Context context = GenericApplication.getAppContext();
        return context.getString(res);
    }

    static public String getMobileNewsURL() {
        GenConfigurationManager config = GenConfigurationManager.getSharedManager();
        String newsPath = config.getMobileNewsURL();
        String retValue = "about:blank";
        if (newsPath.length() == 0)
            return retValue;
        if (newsPath.equalsIgnoreCase("about:blank"))
            return newsPath;

        String dataPath = getDataDirRoot();
        File file = newsPath.contains(dataPath) ? new File(newsPath) : new File(dataPath, newsPath);
        if (!file.exists() || file.isDirectory())
            return retValue;

        return "file://" + file.getAbsolutePath();
    }

    /**
     * Looks up a resource by type and name in the app's own package and throws instead of
     * returning 0 when it is not found.
     */
    static public int getRId(String type, String name) {
        Context context = GenericApplication.getAppContext();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, type, context.getApplicationInfo().packageName);
        if (resourceId == 0)
            throw new IllegalArgumentException(String.format("Resource not found: %s.%s.%s", context.getApplicationInfo().packageName, type, name));
        return resourceId;
    }

    /**
     * Uses powers of 1024. Example: 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, so 1 group
     * and 1536/1024 = 1.5, shown as "1.5 KB". Sizes of zero or less return "0" with no unit.
     */
    static public String getReadableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    static public Locale getAppCurrentLocale() {
        Resources resources = GenericApplication.getAppResources();
        // Configuration.getLocales exists from Android N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return resources.getConfiguration().locale;
        else
            return resources.getConfiguration().getLocales().get(0);
    }


    /**
     * Implemented in the native library loaded above.
     */
    static public native boolean isRuntimeArch64();
}

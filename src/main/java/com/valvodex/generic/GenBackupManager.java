/*
 * Tells the Android backup service what to save: the app's named shared-preference files, and
 * files under the app's internal storage. At onCreate the target file names are set, the storage
 * tree is walked to collect matching paths, and both lists go to backup helpers under separate
 * keys. A path is kept when it contains one of the target names as a substring.
 */
package com.valvodex.generic;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import java.io.File;
import java.util.ArrayList;

public class GenBackupManager extends BackupAgentHelper {

    static final String FILES_BACKUP_KEY = "conceptisfiles";
    static final String PREFS_BACKUP_KEY = "conceptisprefs";

    ArrayList<String> fileTree = new ArrayList<>();
    String[] filesToBack = new String[3];
    String[] filesToExclude = new String[0];
    
    private String[] getListForBackup() {
        File dataDir = GenericApplication.getAppContext().getFilesDir().getAbsoluteFile();
        String dataDirName = dataDir.getName();
        fileTree.clear();
        listFileTree(dataDir);
        if (fileTree.size() == 0)
            fileTree.add(dataDir.getAbsolutePath());
        String[] strings = new String[fileTree.size()];
        strings = fileTree.toArray(strings);
        if (strings.length > 1) {
            String basePath = strings[0];
            // Strips everything up to and including the files-directory name and its separator,
            // based on the first entry. For example, ".../files/a/save.xml" becomes "a/save.xml".
            // A single entry, including the fallback data directory, stays absolute.
            int offset = basePath.indexOf(dataDirName) + dataDirName.length() + 1;
            for (int i = 0; i < strings.length; i++)
                strings[i] = strings[i].substring(offset, strings[i].length());
        }
        return strings;
    }

    /**
     * Matches anywhere in the path, so a folder whose path contains a target name is listed as
     * well.
     */
    private Boolean isForBackup(String filePath) {
        for (int i = 0; i < filesToBack.length; i++)
            if (filePath.indexOf(filesToBack[i]) != -1)
                return true;
        return false;
    }

    private Boolean isForExclude(String filePath) {
        for (int i = 0; i < filesToExclude.length; i++)
            if (filePath.indexOf(filesToExclude[i]) != -1)
                return true;
        return false;
    }

    /**
     * Walks the tree depth-first and adds matching paths, directories included, in visiting order.
     */
    private void listFileTree(File rootFile) {
        String rootPath = rootFile.getAbsolutePath();
        if (isForBackup(rootPath) && !isForExclude(rootPath))
            fileTree.add(rootPath);
        if (rootFile.isFile())
            return;
        File[] listFiles = rootFile.listFiles();
        if (listFiles == null)
            return;
        for (File item: listFiles) {
            listFileTree(item);
        }
    }

    @Override
    public void onCreate() {
        // The target names must be set before getListForBackup runs, since the walk filters on
        // them.
        filesToBack[0] = "save.xml";
        filesToBack[1] = "volume.dat";
        filesToBack[2] = "library.dat";
        String[] prefNames = { "config", "Library", "Cocos2dxPrefsFile", GenAppUtils.getFamilyName() };
        BackupHelper helper = new SharedPreferencesBackupHelper(this, prefNames);
        addHelper(PREFS_BACKUP_KEY, helper);

        String[] backupFiles = getListForBackup();
        helper = new GenFileBackupHelper(this, backupFiles);
        addHelper(FILES_BACKUP_KEY, helper);
    }
}

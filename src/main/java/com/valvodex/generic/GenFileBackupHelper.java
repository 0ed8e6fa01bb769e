package com.valvodex.generic;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Backs up files of the files dir, subfolders included, one entity per file keyed by its path
 * relative to the files dir, and writes them back on restore. The state kept between backups is the
 * list of keys written, so that files gone since the last backup are deleted from the backup set.
 */
public class GenFileBackupHelper implements BackupHelper {

    private final File filesDir;
    private final String[] relativePaths;
    // Keys written back by restoreEntity, for writeNewStateDescription
    private final ArrayList<String> restoredKeys = new ArrayList<>();

    /**
     * Paths are relative to the files dir; an absolute one inside it (GenBackupManager keeps a
     * single match absolute) is made relative. Directories among them are skipped.
     */
    public GenFileBackupHelper(Context context, String[] relativePaths) {
        this.filesDir = context.getFilesDir().getAbsoluteFile();
        this.relativePaths = relativePaths;
    }

    private String keyForPath(String path) {
        String prefix = filesDir.getPath() + "/";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        ArrayList<String> keys = new ArrayList<>();
        try {
            for (String path : relativePaths) {
                String key = keyForPath(path);
                File file = new File(filesDir, key);
                if (!file.isFile())
                    continue;
                byte[] bytes = Files.readAllBytes(file.toPath());
                data.writeEntityHeader(key, bytes.length);
                data.writeEntityData(bytes, bytes.length);
                keys.add(key);
            }

            // Files backed up last time and gone now are deleted from the backup set
            for (String oldKey : readState(oldState)) {
                if (!keys.contains(oldKey))
                    data.writeEntityHeader(oldKey, -1);
            }
            writeState(newState, keys);
        } catch (IOException e) {
            Log.e("File Backup Helper: backup failed (%s)", e.getMessage());
        }
    }

    @Override
    public void restoreEntity(BackupDataInputStream data) {
        String key = data.getKey();
        // A key must stay inside the files dir
        if (key.startsWith("/") || key.contains(".."))
            return;
        File file = new File(filesDir, key);
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int remaining = data.size();
            while (remaining > 0) {
                int count = data.read(buffer, 0, Math.min(buffer.length, remaining));
                if (count < 0)
                    break;
                output.write(buffer, 0, count);
                remaining -= count;
            }
            restoredKeys.add(key);
        } catch (IOException e) {
            Log.e("File Backup Helper: restore of %s failed (%s)", key, e.getMessage());
        }
    }

    @Override
    public void writeNewStateDescription(ParcelFileDescriptor newState) {
        try {
            writeState(newState, restoredKeys);
        } catch (IOException e) {
            Log.e("File Backup Helper: state not written (%s)", e.getMessage());
        }
    }

    /**
     * The state is a count and that many UTF keys. The streams are neither buffered nor closed: the
     * descriptor belongs to the backup framework, which reads on from where this helper stops.
     */
    private static ArrayList<String> readState(ParcelFileDescriptor oldState) {
        ArrayList<String> keys = new ArrayList<>();
        if (oldState == null)
            return keys;
        try {
            DataInputStream input = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()));
            int count = input.readInt();
            for (int i = 0; i < count; i++)
                keys.add(input.readUTF());
        } catch (IOException e) {
            // No earlier state: nothing to delete
        }
        return keys;
    }

    private static void writeState(ParcelFileDescriptor newState, ArrayList<String> keys) throws IOException {
        DataOutputStream output = new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()));
        output.writeInt(keys.size());
        for (String key : keys)
            output.writeUTF(key);
        output.flush();
    }
}

package com.valvodex.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.valvodex.host.AppTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's backup agent, as Android's backup service runs it.
 */
@RunWith(AppTestRunner.class)
public class GenBackupManagerTest {

    @Test
    public void agentBacksUpThePreferencesAndTheSaveVolumeAndLibraryFilesByRelativePath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String path : new String[] { "library.dat", "builtin/volume.dat", "builtin/3010001/save.xml", "builtin/3010001/data.xml" }) {
            File file = new File(context.getFilesDir(), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }

        GenBackupManager agent = Robolectric.buildBackupAgent(GenBackupManager.class).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // Not closed: closing one needs java.io opened to Robolectric, which the host's JVM doesn't do
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(context.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, output, state);

        // Each file under the files helper's key, keyed by its path relative to the files dir
        Set<String> written = new HashSet<>();
        for (BackupDataEntity entity : shadowOf(output).getEntities()) {
            String path = entity.key().substring(GenBackupManager.FILES_BACKUP_KEY.length() + 1);
            assertEquals(path, new String(entity.data()));
            written.add(path);
        }
        assertEquals(Set.of("library.dat", "builtin/volume.dat", "builtin/3010001/save.xml"), written);
        // The preferences helper writes through native code that Robolectric leaves out: its files
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        assertArrayEquals(new String[] { "config", "Library", "Cocos2dxPrefsFile", GenAppUtils.getFamilyName() },
                ReflectionHelpers.getField(helpers.get(GenBackupManager.PREFS_BACKUP_KEY), "mPrefGroups"));
    }
}

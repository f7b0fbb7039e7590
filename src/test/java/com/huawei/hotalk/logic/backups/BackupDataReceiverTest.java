/*
 * Exercises the backup and restore broadcasts against external storage set to mounted. The first
 * test seeds the app database and a preferences file, sends the backup action, and compares the
 * copies under solnora/backup. It then deletes the originals, sends the restore action, and
 * expects them back with the card copy of the database removed. The second test sends the backup
 * with two other settings files emptied and expects the database copy to stay on the card.
 */
package com.huawei.hotalk.logic.backups;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The backup broadcast copies the database and preferences to the card, the restore one back. */
@RunWith(RobolectricTestRunner.class)
public class BackupDataReceiverTest {

    @Test
    public void backupThenRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports external storage as not mounted unless told otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SQLiteDatabase database = app.openOrCreateDatabase("Solnora.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS kept (v TEXT)");
        database.execSQL("INSERT INTO kept VALUES (?)", new Object[] {"backed-up"});
        database.close();
        // commit() writes the XML file synchronously, so it exists for the check just below;
        // apply() could write later.
        app.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE).edit().putString("solnora_sid", "backed-up").commit();
        File data = new File(app.getApplicationInfo().dataDir);
        File db = new File(data, "databases/Solnora.db");
        File prefs = new File(data, "shared_prefs/SolnoRa_Properties.xml");
        // Both originals must be on disk first, or the length and content checks after the backup
        // would compare against nothing.
        assertTrue(db.exists() && prefs.exists());

        app.sendBroadcast(new Intent("com.solnora.backups.BackupDataReceiver"));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        File backup = new File(Environment.getExternalStorageDirectory(), "solnora/backup");
        // Database copy is checked by equal length, the preferences copy by its content.
        assertTrue(new File(backup, "Solnora.db").length() == db.length());
        assertTrue(new String(Files.readAllBytes(new File(backup, "shared_prefs/SolnoRa_Properties.xml").toPath()), "UTF-8").contains("backed-up"));

        // Deleting the originals means their return can only come from the restore.
        db.delete();
        prefs.delete();
        app.sendBroadcast(new Intent("com.solnora.backups.RecoverDataReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.exists());
        assertTrue(new String(Files.readAllBytes(prefs.toPath()), "UTF-8").contains("backed-up"));
        assertFalse("backup removed after the restore", new File(backup, "Solnora.db").exists());
    }

    /** With two settings files that are both empty (no place, no push token), the backup is kept on the card. */
    @Test
    public void backupKeptWithTwoEmptySettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.openOrCreateDatabase("Solnora.db", Context.MODE_PRIVATE, null).close();
        // Each settings file is written back with no entries.
        app.getSharedPreferences("solnora_location", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE).edit().clear().commit();

        app.sendBroadcast(new Intent("com.solnora.backups.BackupDataReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
        File backup = new File(Environment.getExternalStorageDirectory(), "solnora/backup");
        // Only the database copy is checked; the preferences are not.
        assertTrue("backup kept", new File(backup, "Solnora.db").exists());
    }
}

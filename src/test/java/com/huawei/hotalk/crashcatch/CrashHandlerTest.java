/*
 * Checks the default uncaught-exception handler that the application installs. On a crash, the
 * handler is expected to save the trace to crash.txt and schedule a restart alarm from the
 * PendingIntent held in CrashHandler.restartIntent. A temporary SecurityManager turns the process
 * exit into an ExitCalled exception so the test can continue. A fresh MainActivity and service
 * start then have to upload the saved report, and the file must be gone once the upload is taken.
 */
package com.huawei.hotalk.crashcatch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hotalk.MainActivity;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.solnora.standin.StandInProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash is caught by the handler CrashApplication installs; the report is uploaded later. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Thrown from checkExit to stop the exit; extending SecurityException fits that method's
     * contract. It keeps the exit status it was given.
     */
    static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashIsSavedRestartIsSetAndReportIsUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the service runs when the crash comes: the handler releases its resources
        Robolectric.buildService(SolnoraService.class, new Intent("0").setClass(app, SolnoraService.class)).create().startCommand(0, 1);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue("installed by CrashApplication", handler instanceof CrashHandler);
        // as MainActivity.onCreate sets it
        Intent launch = new Intent(app, MainActivity.class);
        // The handler reads this static to schedule the relaunch; FLAG_IMMUTABLE is required for
        // PendingIntents on recent SDKs.
        CrashHandler.restartIntent = PendingIntent.getActivity(app, 0, launch, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

        // the handler ends the process with System.exit: stopped here so the test goes on
        SecurityManager old = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so only the exit is refused. This
        // also lets the finally block put the old manager back.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            public void checkPermission(Permission perm) {
            }
        });
        try {
            // If the handler returns without calling exit, this AssertionError is not caught by
            // the ExitCalled clause, and the test fails.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
            throw new AssertionError("the process was not ended");
        } catch (ExitCalled e) {
            // expected
        } finally {
            // Restoring the old manager and clearing the default handler keeps this crash handler
            // from catching failures in later tests in the same JVM.
            System.setSecurityManager(old);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        final File crash = new File(app.getFilesDir(), "crash.txt");
        // The report is read as UTF-8 and must contain the exception's class and message.
        assertTrue(new String(Files.readAllBytes(crash.toPath()), "UTF-8").contains("IllegalStateException: test crash"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A non-null next alarm shows the restart was scheduled before the exit.
        assertNotNull("restart scheduled", shadowOf(alarms).getNextScheduledAlarm());

        // the next start: MainActivity sends the report to the crash server, and the file is dropped once taken
        StandInProcess.start();
        // Robolectric does not run the service request itself, so the request MainActivity queued
        // is taken and started by hand on the next line.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Robolectric.buildService(SolnoraService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        JobSession.waitUntil("the crash report", new JobSession.Condition() {
            public boolean holds() throws Exception {
                // Both conditions are needed: the server's crash listing shows received bytes, and
                // the local file has been deleted.
                return StandInProcess.admin("/admin/list?kind=crash").contains(" bytes in ") && !crash.exists();
            }
        });
    }
}

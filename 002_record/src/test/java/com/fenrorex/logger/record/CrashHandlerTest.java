/*
 * Checks that CrashHandler, once initialised, becomes the default uncaught-exception handler,
 * writes a crash report through Record, and passes the crash on to the previous default handler
 * only when its callback returns false. setUp installs a stub default handler that stores what it
 * receives in passedOn. It also points Record.PATH at a temporary folder, marks external storage
 * mounted and sets the package's version name and code so the report header is predictable. Each
 * test crashes a real thread, then inspects the callback, the stub and the exception file.
 * tearDown restores the earlier handler, because the default handler is process-wide state.
 */
package com.fenrorex.logger.record;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Job 6: CrashHandler saves the report through Record and asks its callback whether to hand the
 * crash on.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saved in setUp and put back in tearDown so the stub handler does not carry over into later
     * test classes.
     */
    private Thread.UncaughtExceptionHandler original;
    /** The default handler in place before init, as Android always has one. */
    private final Throwable[] passedOn = new Throwable[1];

    @Before
    public void setUp() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before init so CrashHandler has a previous handler to hand crashes on to;
        // passedOn[0] stays null unless that hand-off happens.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        });
        // The report is written under "exception/" below this folder, which is where the first
        // test reads it back.
        Record.PATH = folder.getRoot().getAbsolutePath();
        // Mounted storage is needed for the exception log to be written; RecordTest shows that
        // nothing is written and null is returned otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Changing the shadow's package info is what makes the report begin with "version name :
        // 1.2.3" and "version code : 42".
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2.3";
        info.versionCode = 42;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Throws from a fresh thread so the JVM sends the exception to the default uncaught handler;
     * the cause lets the test check that the chained trace is saved too.
     */
    private Throwable crashAThread() throws InterruptedException {
        final RuntimeException crash = new RuntimeException("boom", new IllegalStateException("why"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        thread.start();
        // The handler runs on the dying thread before it ends, so once join returns, its effects
        // are visible to the assertions; the ten-second limit keeps a stuck handler from hanging
        // the test.
        thread.join(10000);
        return crash;
    }

    @Test
    public void savesVersionBuildAndTraceAndStopsWhenTheCallbackHandlesIt() throws Exception {
        final Throwable[] seen = new Throwable[1];
        CrashHandler.build().init(RuntimeEnvironment.getApplication(), new CrashHandler.Callback() {
            @Override
            public boolean onException(Throwable e) {
                seen[0] = e;
                return true;
            }
        });
        // build() hands back the same instance on every call, and init registered that instance as
        // the default handler.
        assertSame(CrashHandler.build(), Thread.getDefaultUncaughtExceptionHandler());

        Throwable crash = crashAThread();

        assertSame(crash, seen[0]);
        // The callback returned true, so the crash counts as handled and the stub previous handler
        // was never called.
        assertNull(passedOn[0]);
        // The report file is named by today's date under exception/, using the same format as
        // RecordTest.today.
        String text = RecordTest.read(new File(folder.getRoot(), "exception/" + RecordTest.today()));
        assertTrue(text, text.startsWith("version name : 1.2.3\nversion code : 42\n"));
        assertTrue(text.contains("\nMODEL : " + Build.MODEL + "\n"));
        assertTrue(text.contains("java.lang.RuntimeException: boom"));
        assertTrue(text.contains("java.lang.IllegalStateException: why"));
    }

    @Test
    public void handsTheCrashOnWhenTheCallbackDeclines() throws Exception {
        CrashHandler.build().init(RuntimeEnvironment.getApplication(), new CrashHandler.Callback() {
            @Override
            public boolean onException(Throwable e) {
                return false;
            }
        });

        Throwable crash = crashAThread();

        // With the callback returning false, the very same Throwable reaches the previous handler.
        assertSame(crash, passedOn[0]);
    }
}

/*
 * Exercises how Record uses a single background executor from ExecManager. build picks up the
 * current Record.PATH, and an empty PATH falls back to a fixed default folder. Writes run on a
 * thread named Logger followed by digits, which release shuts down, and writes beyond three
 * hundred waiting are dropped. Each test sets PATH, builds a Record and writes, then polls the day
 * file with RecordTest.await, because writes land asynchronously. tearDown releases whichever
 * Record was built last so its executor does not outlive the test.
 */
package com.fenrorex.logger.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Job 7: 003 follows a changed PATH and writes on one executor thread.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExecutorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Record record;

    @After
    public void tearDown() {
        if (record != null) {
            record.release();
        }
    }

    @Test
    public void buildAfterAPathChangeReopensUnderTheNewPath() throws Exception {
        // Two separate folders let the test show that the second build writes only under the new
        // PATH and leaves the first day file without "two".
        File first = folder.newFolder("first");
        File second = folder.newFolder("second");
        Record.PATH = first.getAbsolutePath();
        record = Record.build();
        record.write("one");
        // Waiting for "one" to land before changing PATH means any later text in the first file
        // could only have come from a write to the wrong folder.
        RecordTest.await(new File(first, RecordTest.today()), "one");

        Record.PATH = second.getAbsolutePath();
        // Calling build again after the PATH change is what reopens the log under the second
        // folder, with no release in between.
        record = Record.build();
        record.write("two");

        assertTrue(RecordTest.await(new File(second, RecordTest.today()), "two").endsWith(" two\n"));
        assertFalse(RecordTest.read(new File(first, RecordTest.today())).contains("two"));
    }

    @Test
    public void emptyPathFallsBackToTheDefaultFolder() throws Exception {
        // An empty PATH makes Record use its private static defaultPath, which is read below by
        // reflection because the class offers no accessor for it.
        Record.PATH = "";
        record = Record.build();
        record.write("default");

        // Fixed when Record was loaded, under the external storage folder of that test.
        Field defaultPath = Record.class.getDeclaredField("defaultPath");
        defaultPath.setAccessible(true);
        File logs = new File((String) defaultPath.get(null));
        assertTrue(logs.getPath().endsWith("/fenrorex/cache/.logger"));
        assertTrue(RecordTest.await(new File(logs, RecordTest.today()), "default").endsWith(" default\n"));
    }

    @Test
    public void writesRunOnOneLoggerThreadThatReleaseShutsDown() throws Exception {
        Record.PATH = folder.getRoot().getAbsolutePath();
        record = Record.build();
        record.write("first");
        // The task submitted here queues on the same executor behind the "first" write, so the
        // name it reports is the writer thread's name.
        ThreadPoolExecutor executor = ExecManager.getManager().getRecordThread();
        String name = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return Thread.currentThread().getName();
            }
        }).get(10, TimeUnit.SECONDS);
        assertTrue(name, name.matches("Logger\\d+"));

        // release shuts this executor down, so the next build must create a new one, which
        // assertNotSame checks; "second" still appends after "first" in the same day file.
        record.release();
        assertTrue(executor.isShutdown());

        record = Record.build();
        record.write("second");
        assertNotSame(executor, ExecManager.getManager().getRecordThread());
        String text = RecordTest.await(new File(folder.getRoot(), RecordTest.today()), "second");
        assertTrue(text, text.matches("(?s).* first\n.* second\n"));
    }

    @Test
    public void writesPastThreeHundredWaitingAreDropped() throws Exception {
        Record.PATH = folder.getRoot().getAbsolutePath();
        record = Record.build();
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        // The blocking task occupies the single writer thread, so every write that follows waits
        // in the queue instead of running.
        ExecManager.getManager().getRecordThread().execute(new Runnable() {
            @Override
            public void run() {
                held.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Only once the thread is held is it certain that none of the writes below is taken
        // straight off the queue.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // Posts 301 writes, m0 through m300; with at most three hundred allowed to wait, m300 is
        // the one refused.
        for (int i = 0; i <= 300; i++) {
            record.write("m" + i);
        }
        // Opening the gate lets the queued writes drain; m299 is the last one accepted, so once it
        // appears the file is complete.
        gate.countDown();

        String text = RecordTest.await(new File(folder.getRoot(), RecordTest.today()), " m299\n");
        // Exactly 300 lines, one per accepted write, shows that nothing past the cap slipped in.
        assertEquals(300, text.split("\n").length);
        assertFalse(text.contains(" m300\n"));
    }
}

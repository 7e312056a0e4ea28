/*
 * Tests Record, which appends timestamped lines on a background writer to a file named by today's
 * date under Record.PATH. It also tests the static exprotExceptionLog, which writes a crash report
 * into an exception folder. setUp points PATH at a temporary folder and derives the day file from
 * Record.FILE_NAME_FORMAT; the static helpers today, read and await are reused by the other test
 * classes. Writes are asynchronous, so every check polls the file or the Record's state rather
 * than reading at once. tearDown releases the Record and resets MAX_RECORD_COUNT, because PATH and
 * that count are static and shared across tests.
 */
package com.fenrorex.logger.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1 to 4, the same in all four parts: each module compiles this file against its own Record.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Matches each line's prefix: a four-digit year, then two-digit month and day, an underscore,
     * two-digit hour, minute and second separated by dashes, and a space before the message.
     */
    private static final String LINE = "\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2} ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    private File dayFile;
    private Record record;

    @Before
    public void setUp() {
        dir = folder.getRoot();
        Record.PATH = dir.getAbsolutePath();
        dayFile = new File(dir, today());
    }

    @After
    public void tearDown() {
        if (record != null) {
            record.release();
        }
        // MAX_RECORD_COUNT is static, so the value lowered by the pruning test would otherwise
        // carry into later tests.
        Record.MAX_RECORD_COUNT = 10;
    }

    /**
     * Uses the same pattern as Record, so the tests find the very file Record opens.
     */
    static String today() {
        return new SimpleDateFormat(Record.FILE_NAME_FORMAT).format(new Date());
    }

    /**
     * A missing file reads as empty, so await can poll before the writer has created the file.
     */
    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /** Polls, at most about ten seconds, until the file holds the text; returns what it holds. */
    static String await(File file, String text) throws Exception {
        for (int i = 0; i < 500 && !read(file).contains(text); i++) {
            Thread.sleep(20);
        }
        return read(file);
    }

    @Test
    public void dailyLogAppendsNonEmptyLinesInOrder() throws Exception {
        // Content written beforehand shows that Record appends to the day file instead of
        // truncating it.
        FileOutputStream out = new FileOutputStream(dayFile);
        out.write("earlier\n".getBytes());
        out.close();

        record = Record.build();
        record.write("first");
        // The empty write produces no line, so three lines result: earlier, first and second.
        record.write("");
        record.write("second");

        String[] lines = await(dayFile, "second").split("\n");
        assertEquals(3, lines.length);
        assertEquals("earlier", lines[0]);
        assertTrue(lines[1], lines[1].matches(LINE + "first"));
        assertTrue(lines[2], lines[2].matches(LINE + "second"));
        // Each line's timestamp begins with the day-file name followed by an underscore.
        assertTrue(lines[1].startsWith(today() + "_"));
    }

    @Test
    public void oversizedFileIsDeletedAndStartedAfreshAfterASecondKeepingQueuedLines()
            throws Exception {
        record = Record.build();
        // One character past 20 MiB; writing it makes Record mark itself invalid and delete the
        // day file, which the loop below waits for.
        char[] big = new char[20 * 1024 * 1024 + 1];
        Arrays.fill(big, 'x');
        record.write(new String(big));
        for (int i = 0; i < 500 && record.isValid(); i++) {
            Thread.sleep(20);
        }
        assertFalse(record.isValid());
        assertFalse(dayFile.exists());

        // Moves the shadow clock past one second so that the next write is allowed to reopen the
        // file.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        // The reopen logs on the writer's thread; holding it there keeps "queued" waiting behind
        // "fresh" while the file is opened afresh.
        final CountDownLatch put = new CountDownLatch(1);
        // Every logged byte blocks until put opens, so the writer thread stalls inside the reopen
        // while both writes are posted.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                try {
                    put.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        try {
            record.write("fresh");
            record.write("queued");
        } finally {
            // Opening put and clearing the stream in finally means a failed write cannot leave the
            // log stream blocked for later tests.
            put.countDown();
            ShadowLog.stream = null;
        }

        String[] lines = await(dayFile, "queued").split("\n");
        // Only the two new lines are present, because the oversized text went with the deleted
        // file.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches(LINE + "fresh"));
        assertTrue(lines[1], lines[1].matches(LINE + "queued"));
    }

    @Test
    public void exceptionLogHoldsInfoTraceAndCausesAndReplacesTheDaysFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File expected = new File(dir, "exception/" + today());

        // Writing an earlier report first shows that a second report on the same day replaces the
        // file rather than adding to it.
        Record.exprotExceptionLog("old info\n", new RuntimeException("old"));
        Throwable crash = new IllegalStateException("outer",
                new IOException("middle", new ArithmeticException("inner")));
        // The three-level cause chain checks that the header of every cause is written after the
        // info text.
        String path = Record.exprotExceptionLog("device info\n", crash);

        assertEquals(expected.getAbsolutePath(), path);
        String text = read(expected);
        assertTrue(text, text.startsWith("device info\njava.lang.IllegalStateException: outer"));
        assertTrue(text.contains("java.io.IOException: middle"));
        assertTrue(text.contains("java.lang.ArithmeticException: inner"));
        assertTrue(text.contains("at com.fenrorex.logger.record.RecordTest"));
        assertFalse(text.contains("old info"));
    }

    @Test
    public void exceptionLogReturnsNullWhenStorageIsNotMounted() {
        // With storage unmounted, nothing is written, null is returned and the exception folder is
        // not even created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        assertNull(Record.exprotExceptionLog("info", new RuntimeException("lost")));
        assertFalse(new File(dir, "exception").exists());
    }

    @Test
    public void newRecordDeletesEntriesPastTheHighestNames() throws Exception {
        // Letters sort above the digits of the day file, so which of these go does not depend on
        // whether the day file is listed yet.
        for (String name : new String[] {"a", "b", "c", "d"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // Record keeps the MAX_RECORD_COUNT highest names, so with 3, only b, c and d are certain
        // to stay and a is removed.
        Record.MAX_RECORD_COUNT = 3;

        record = Record.build();
        File lowest = new File(dir, "a");
        // Pruning happens in the background after build, so the test polls until "a" is gone.
        for (int i = 0; i < 500 && lowest.exists(); i++) {
            Thread.sleep(20);
        }

        assertFalse(lowest.exists());
        assertTrue(new File(dir, "b").exists());
        assertTrue(new File(dir, "c").exists());
        assertTrue(new File(dir, "d").exists());
    }

    @Test
    public void buildAfterReleaseWritesAgainToTheSameFile() throws Exception {
        Record first = Record.build();
        record = first;
        first.write("before");
        await(dayFile, "before");
        // After release, build returns a different instance, which appends to the same day file
        // instead of overwriting it.
        first.release();

        record = Record.build();
        assertNotSame(first, record);
        record.write("after");

        String[] lines = await(dayFile, "after").split("\n");
        // Two lines confirm that the second Record added to the first one's output.
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(" before"));
        assertTrue(lines[1].endsWith(" after"));
    }
}

package com.fenrorex.logger.record;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Record {

    /**
     * Resolved once when the class loads; openLogFile falls back to it whenever PATH has been set
     * to empty or null.
     */
    private static final String DEFAULT_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/logger";

    public static String PATH = DEFAULT_PATH;
    public static int MAX_RECORD_COUNT = 10;

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; checkFileSize deletes a day file that is longer than
     * this after a write.
     */
    private static long MAX_FILE_SIZE = 20 * 1024 * 1024L;

    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static final String FILE_NAME_FORMAT = "yyyy-MM-dd";

    private static String formatDate(boolean withTime) {
        String format = withTime ? "yyyy-MM-dd_HH-mm-ss" : FILE_NAME_FORMAT;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    private static String getDateFileName() {
        return formatDate(false);
    }

    // Sorts by file name in descending order, so the newest dated files come first
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File left, File right) {
            return right.getName().compareTo(left.getName());
        }
    }

    private static Record instance = null;
    private ASyncTask<String> writer = null;
    private RandomAccessFile randomFile;
    private boolean valid = false;
    private long lastFailTime = SystemClock.uptimeMillis();
    private String fileName;

    /**
     * Runs on its own thread. With fewer than MAX_RECORD_COUNT entries it does nothing. Otherwise
     * it sorts names newest first and deletes everything from index MAX_RECORD_COUNT on; for
     * example, 12 entries with the default 10 removes the two with the smallest names.
     */
    private void cleanOldFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(PATH);
                if (dir.exists() && dir.isDirectory()) {
                    File[] items = dir.listFiles();
                    int filesCount = items == null ? 0 : items.length;
                    if (filesCount < MAX_RECORD_COUNT) {
                        return;
                    }
                    List<File> files = Arrays.asList(items);
                    Collections.sort(files, new FileComparator());
                    for (int i = MAX_RECORD_COUNT; i < filesCount; i++) {
                        File file = files.get(i);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Also retries opening the file while the shared instance is invalid, so calling build again
     * can recover after a failed open.
     */
    public static synchronized Record build() {
        if (instance == null) {
            instance = new Record();
        }
        if (!instance.valid) {
            instance.openLogFile();
        }
        return instance;
    }

    private Record() {
        openLogFile();
        cleanOldFiles();
    }

    private void closeFile() {
        try {
            if (randomFile != null) {
                randomFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any previous handle first, then opens today's file read-write, positioned at its end
     * so new lines are appended. The result is also stored in valid.
     */
    private synchronized boolean openLogFile() {
        try {
            closeFile();
            if (TextUtils.isEmpty(PATH)) {
                PATH = DEFAULT_PATH;
            }
            File pathFile = new File(PATH);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            fileName = getDateFileName();
            File logFile = new File(PATH, fileName);
            if (!logFile.exists()) {
                Log.d("recorder", "create new file : " + logFile.getAbsolutePath());
                logFile.createNewFile();
            }
            Log.d("recorder", "init logger record");
            randomFile = new RandomAccessFile(logFile, "rw");
            randomFile.seek(randomFile.length());
            // A running writer is kept, so lines still queued on it go to the new file.
            if (writer == null || !writer.isValid()) {
                writer = new ASyncTaskImpl();
            }
            setValid(true);
        } catch (IOException e) {
            e.printStackTrace();
            setValid(false);
        }
        return valid;
    }

    private class ASyncTaskImpl extends ASyncTask<String> {
        @Override
        public void onExecutingTask(String task) {
            writeLog(task);
        }
    }

    /**
     * Runs on the writer thread through ASyncTaskImpl, and empty messages are ignored. When the
     * yyyy-MM-dd_HH-mm-ss prefix no longer starts with the open file's yyyy-MM-dd name, the day
     * has changed, so the new day's file is opened before writing.
     */
    private synchronized boolean writeLog(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            String datePrefix = formatDate(true);
            if (!isValid()) {
                // After a failure, reopening is tried only once more than 1000 ms have passed
                // since lastFailTime, so a broken path is not retried on every queued line.
                if (SystemClock.uptimeMillis() - lastFailTime > 1000) {
                    openLogFile();
                }
            } else if (!datePrefix.startsWith(fileName)) {
                openLogFile();
            }
            if (isValid())
                try {
                    if (randomFile != null) {
                        String message = datePrefix + " " + msg + "\n";
                        randomFile.write(message.getBytes());
                        // A file that has grown past MAX_FILE_SIZE is deleted and the state set to
                        // invalid, so a later write reopens and starts a fresh empty file.
                        setValid(checkFileSize());
                    } else {
                        setValid(false);
                        Log.e("recorder", "write log outputStream is null");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setValid(false);
                    Log.e("recorder", "write log exception");
                }
        }
        return valid;
    }

    private boolean checkFileSize() {
        boolean success = true;
        try {
            if (randomFile != null) {
                success = randomFile.length() <= MAX_FILE_SIZE;
                if (!success) {
                    File file = new File(PATH, fileName);
                    file.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns at once; the line is written later on the writer thread, in queue order. A released
     * writer is replaced before the line is queued.
     */
    public void write(String msg) {
        if (writer == null || !writer.isValid()) {
            writer = new ASyncTaskImpl();
        }
        writer.putTask(msg);
    }

    /**
     * Stops the writer, dropping lines still queued, and clears the singleton so the next build
     * makes a new instance and reopens the file.
     */
    public void release() {
        if (writer != null) {
            writer.release();
        }
        writer = null;
        closeFile();
        instance = null;
    }

    /**
     * The failure time recorded here drives the one-second retry delay in writeLog.
     */
    private void setValid(boolean yes) {
        valid = yes;
        if (!valid) {
            lastFailTime = SystemClock.uptimeMillis();
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Builds the trace text of ex and then of each cause in turn, and writes it after the device
     * info to PATH/exception/<today>. Returns that file's path, or null when external storage is
     * not mounted or writing fails. The stream is opened without append, so a later report on the
     * same day replaces the earlier one.
     */
    public static String exprotExceptionLog(String deviceInfo, Throwable ex) {
        String logs = null;
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        ex.printStackTrace(out);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(out);
            cause = cause.getCause();
        }
        out.close();
        logs = buffer.toString();

        FileOutputStream fos = null;
        try {
            boolean extState = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            if (extState) {
                ensureDirectory(PATH + "/exception");
                File file = new File(PATH + "/exception",
                        getDateFileName());
                fos = new FileOutputStream(file);
                if (deviceInfo != null && deviceInfo.length() > 0) {
                    fos.write(deviceInfo.getBytes());
                }
                fos.write(logs.getBytes());
                fos.flush();
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}

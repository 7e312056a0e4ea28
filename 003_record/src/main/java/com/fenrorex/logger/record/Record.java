/*
 * Appends timestamped log lines to one file per day under PATH, and separately writes exception
 * stack traces to a per-day file in an exception subdirectory. build returns one shared instance
 * and reopens the file when the last open or write failed or PATH has changed. write passes each
 * message to the single-thread executor, which calls writeLog, so lines land in submission order.
 * writeLog reopens the file when the date rolls over, or after a failure once more than a second
 * has passed, and it marks the recorder invalid when the file grows past maxFileSize. Construction
 * also starts a thread that deletes directory entries beyond MAX_RECORD_COUNT.
 */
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

    private static final String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenrorex/cache/.logger";
    /**
     * Read on each open; an empty value falls back to defaultPath, and a changed value makes the
     * next build reopen the file in the new directory.
     */
    public static String PATH = defaultPath;
    public static int MAX_RECORD_COUNT = 10;
    /**
     * 20 MiB; writeLog checks the file length against it after every line.
     */
    private static long maxFileSize = 20 * 1024 * 1024;

    public static final String FILE_NAME_FORMAT = "yyyy-MM-dd";

    private static Record instance = null;
    private boolean valid = false;
    /**
     * Uptime of the last failure; writeLog waits more than 1000 ms past it before trying to
     * reopen.
     */
    private long mLastFailureTime = SystemClock.uptimeMillis();

    /**
     * Today's date as yyyy-MM-dd; writeLog compares it with the timestamp prefix to detect a new
     * day.
     */
    private String filename;
    private String directory;
    private RandomAccessFile randomAccessFile;

    public static synchronized Record build() {
        if (instance == null) {
            instance = new Record();
        }
        // The constructor has already opened the file, so a new instance is opened a second time
        // here only if that first open failed.
        if (!instance.valid || instance.directory != null && !instance.directory.equals(PATH)) {
            instance.openFile();
        }
        return instance;
    }

    private Record() {
        // Opening first creates PATH, so the cleanup thread finds the directory; the cleanup runs
        // apart from this thread and does not hold up build.
        openFile();
        cleanOldFiles();
    }


    private void closeStream() {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 打开文件
     */
    private synchronized boolean openFile() {

        try {
            closeStream();
            directory = PATH;
            if (TextUtils.isEmpty(directory)) {
                directory = defaultPath;
            }
            File dir = new File(directory);
            // 先确保输出文件所在目录存在
            if (!dir.exists()) {
                dir.mkdirs();
            }
            filename = getDateFileName();
            File logFile = new File(directory, filename);

            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            randomAccessFile = new RandomAccessFile(logFile, "rw");

            // Moving to the end makes new lines append after the existing content instead of
            // overwriting it from offset 0.
            randomAccessFile.seek(randomAccessFile.length());
            setValid(true);

        } catch (IOException e) {
            e.printStackTrace();
            setValid(false); // 当前这次Record不可用了
        }

        return valid;
    }

    /**
     * 将日志写入到文件 filename中
     */
    private synchronized boolean writeLog(String logStr) {

        if (!TextUtils.isEmpty(logStr)) {
            // The timestamp is taken once, so the date check and the written line use the same
            // moment.
            String currentDateTime = formatTime(true);

            if (!isValid()) { // 上次写失败了，并且间隔时间超过1秒就再重新试试
                if (SystemClock.uptimeMillis() - mLastFailureTime > 1000) {
                    openFile(); // 重新打开文件
                }
            } else if (!currentDateTime.startsWith(filename)) {
                // 当前记录的日志时间格式为 yyyy-MM-dd_HH-mm-ss，以文件名的日期开头
                openFile(); // 确保这一次是写到正确的日志文件中
            }

            if (isValid()) { // 再次判断，因为上边的openFile()重新打开文件可能仍然失败
                try {
                    if (randomAccessFile != null) {

                        // Each line is the timestamp, a space, the message and a newline, encoded
                        // with the platform's default charset.
                        String line = currentDateTime + " " + logStr + "\n";

                        randomAccessFile.write(line.getBytes());

                        // Past maxFileSize the file is deleted and the recorder is marked invalid.
                        // Messages in the next second are skipped, and then openFile creates a
                        // fresh file with the same date name.
                        setValid(checkFileSize());

                    } else {
                        setValid(false);
                        Log.e("fenrorex", "write log outputStream is null");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setValid(false);
                    Log.e("fenrorex", "write log exception");
                }
            }
        }

        return valid;
    }

    /**
     * Returns true when there is no handle or the length cannot be read; otherwise true only when
     * length <= maxFileSize.
     */
    private boolean checkFileSize() {

        boolean isValid = true;
        try {
            if (randomAccessFile != null) {
                isValid = randomAccessFile.length() <= maxFileSize;
                if (!isValid) {
                    new File(directory, filename).delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isValid;
    }


    private void setValid(boolean valid) {
        // Every false also stamps the failure time, and that stamp is what spaces out writeLog's
        // reopen attempts.
        this.valid = valid;
        if (!this.valid) {
            mLastFailureTime = SystemClock.uptimeMillis();
        }
    }

    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private static String formatTime(boolean showTime) {

        String formatStr;
        if (showTime)
            formatStr = "yyyy-MM-dd_HH-mm-ss";
        else
            formatStr = FILE_NAME_FORMAT;

        // A new formatter on each call means the writer thread and exception exports never share a
        // SimpleDateFormat, which is not thread-safe. It uses the default locale and time zone.
        SimpleDateFormat sdfFile = new SimpleDateFormat(formatStr);
        return sdfFile.format(new Date());
    }

    private static String getDateFileName() {
        return formatTime(false);
    }



    /**
     * 导出异常日志，返回导出后的文件路径，失败时返回 null
     */
    public static String exprotExceptionLog(String saveLog, Throwable e) {

        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        // printStackTrace already prints the Caused by chain, and the loop then prints each
        // cause's trace again on its own.
        e.printStackTrace(printWriter);
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = stackTrace.toString();

        FileOutputStream fos = null;
        File file = null;
        String savePath = null;

        try {
            // 判断SD卡是否可用
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // Returns null and writes nothing when external storage is not mounted.
                return savePath;
            }

            String directory = PATH + "/exception";
            ensureDirectory(directory);

            // The name is the date alone and the stream does not append, so a later export on the
            // same day replaces that day's file.
            file = new File(directory, getDateFileName());
            fos = new FileOutputStream(file);

            // saveLog, when it is not empty, is written straight before the traces, with no
            // separator.
            if (saveLog != null && saveLog.length() > 0) {

                fos.write(saveLog.getBytes());

            }

            fos.write(result.getBytes());

            fos.flush();

            // Set only after a successful flush, so any exception leaves the result null.
            savePath = file.getAbsolutePath();

        } catch (Exception ex) {

            ex.printStackTrace();

        } finally {

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return savePath;
    }

    private void cleanOldFiles() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(PATH);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    int fileCount = files == null ? 0 : files.length;
                    // For example, with MAX_RECORD_COUNT 10 and 13 entries, names sort newest
                    // first and indices 10 to 12, the three oldest, are deleted; with exactly 10
                    // entries the loop does not run.
                    if (fileCount >= MAX_RECORD_COUNT) {
                        // 按文件名倒序排列，保留最新的 MAX_RECORD_COUNT 个文件
                        List<File> fileList = Arrays.asList(files);
                        Collections.sort(fileList, new FileComparator());
                        for (int i = MAX_RECORD_COUNT; i < fileCount; i++) {
                            File file = fileList.get(i);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }).start();

    }

    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            // Reverse string order; yyyy-MM-dd names therefore sort with later dates first.
            return file2.getName().compareTo(file1.getName());
        }
    }

    public void write(String s) {
        // Returns at once; the line is written later on the executor thread, and it is lost if the
        // queue is full.
        ExecManager.getManager().getRecordThread().execute(new LogRunnable(s));
    }

    private class LogRunnable implements Runnable {

        private String message;

        public LogRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Null and empty messages are skipped without touching the file.
            if (message != null && message.length() > 0) {
                writeLog(message);
            }
        }
    }

    public void release() {
        // Shutting down the shared executor discards messages still queued; clearing instance
        // makes the next build create and open a new recorder.
        ExecManager.getManager().destroy();
        closeStream();
        instance = null;
    }

    public boolean isValid() {
        return valid;
    }
}

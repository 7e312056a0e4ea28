/*
 * Appends timestamped lines to one file per day under PATH, through a single shared instance.
 * write queues each message on an ASyncTask worker, whose thread calls writeLog. writeLog calls
 * init to reopen the file when the day has changed, or after a failure once more than a second has
 * passed, then appends "prefix msg\n" and checks the file size. Creating the instance also starts
 * a thread that trims PATH to its MAX_RECORD_COUNT newest entries. exprotExceptionLog is static
 * and separate: it writes a stack trace into PATH/exception. release stops the worker, closes the
 * file and drops the instance, so the next build creates a new one.
 */
package com.fenrorex.logger.record;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 记录日志文件
 */
public class Record {

    private static final String DEFAULT_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/logger";
    /**
     * Public and changeable; init falls back to DEFAULT_PATH when it is null or empty.
     */
    public static String PATH = DEFAULT_PATH;


    public static int MAX_RECORD_COUNT = 10;

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    private static long MAX_FILE_SIZE = 20 * 1024 * 1024;// 20M
    public static final String FILE_NAME_FORMAT = "yyyy-MM-dd";
    /**
     * The message prefix begins with the file-name date, which writeLog uses to detect a change of
     * day.
     */
    private static final String MESSAGE_CLOCK_FORMAT = FILE_NAME_FORMAT + "_HH-mm-ss";
    private static Record mLog = null;
    private String fileName;

    private class ASyncTaskImpl extends ASyncTask<String> {
        @Override
        public void onExecutingTask(String task) {
            writeLog(task);
        }
    }

    private RandomAccessFile mRandomAccessFile;
    private ASyncTask<String> mASyncTask = null;
    private boolean isValid = false;

    /**
     * Restarted by every setValid(false); writeLog waits more than 1000 ms past it before calling
     * init again.
     */
    private long lastFailClock = SystemClock.uptimeMillis();

    /**
     * Synchronized on the class, so concurrent first calls share one instance; a record left
     * invalid by an earlier failure gets another init here.
     */
    public static synchronized Record build() {
        if (mLog == null) {
            mLog = new Record();
        }

        if (!mLog.isValid) {
            mLog.init();
        }

        return mLog;
    }

    private Record() {
        init();
        cleanRecord();
    }

    private void closeStream() {
        try {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any open file, opens today's file for appending and starts a worker if none is
     * running. On IOException the record turns invalid and the failure clock restarts.
     */
    private synchronized boolean init() {
        try {
            closeStream();

            if (TextUtils.isEmpty(PATH)) {
                PATH = DEFAULT_PATH;
            }

            File dir = new File(PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            fileName = getRecordName();
            File file = new File(PATH, fileName);
            if (!file.exists()) {
                Log.d("fenrorex", "create new file : " + file.getAbsolutePath());
                file.createNewFile();
            }

            Log.d("fenrorex", "init logger record");
            mRandomAccessFile = new RandomAccessFile(file, "rw");
            // Placing the pointer at the end makes every write append to what the file already
            // holds.
            mRandomAccessFile.seek(mRandomAccessFile.length());

            // A running worker is kept, so messages still queued on it go to the new file.
            if (mASyncTask == null || !mASyncTask.isValid()) {
                mASyncTask = new ASyncTaskImpl();
            }
            setValid(true);
        } catch (IOException e) {
            e.printStackTrace();
            setValid(false);
        }

        return isValid;
    }

    private synchronized boolean writeLog(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            String prefix = getFormatClock(true);

            if (!isValid()) {
                // Because a failed init restarts lastFailClock, writeLog attempts at most one
                // reopen per second while the file can't be opened; messages in between are not
                // written.
                if (SystemClock.uptimeMillis() - lastFailClock > 1000) {//延迟1s后再处理
                    init();
                }
            } else {
                // After midnight the prefix starts with the new date, while fileName still holds
                // the old one, so init switches to the new day's file.
                if (!prefix.startsWith(fileName)) {
                    init();
                }
            }

            if (isValid()) {
                try {
                    if (mRandomAccessFile != null) {
                        String text = prefix + " " + msg + "\n";
                        // String.getBytes uses the platform default charset.
                        mRandomAccessFile.write(text.getBytes());
                        // If the write took the file past 20 MB, the file is deleted and the
                        // record turns invalid; the next writeLog more than a second later
                        // recreates it through init.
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

        return isValid;
    }

    private boolean checkFileSize() {
        boolean result = true;
        try {
            if (mRandomAccessFile != null) {
                // Length is checked after the write, so the file can pass the limit by up to one
                // message before it is removed.
                result = mRandomAccessFile.length() <= MAX_FILE_SIZE;

                if (!result) {
                    File file = new File(PATH, fileName);
                    file.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns at once; the message is written later on the worker thread, in the order queued.
     */
    public void write(String msg) {
        if (mASyncTask == null || !mASyncTask.isValid()) {
            mASyncTask = new ASyncTaskImpl();
        }

        mASyncTask.putTask(msg);
    }

    public void release() {
        if (mASyncTask != null) {
            mASyncTask.release();
        }

        mASyncTask = null;

        closeStream();

        // The next build then constructs a new Record, which also runs cleanRecord again.
        mLog = null;
    }

    private void setValid(boolean valid) {
        isValid = valid;

        if (!isValid) {
            lastFailClock = SystemClock.uptimeMillis();
        }
    }

    public boolean isValid() {
        return isValid;
    }

    private static void createFolder(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private static String getFormatClock(boolean message) {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        DateFormat formatter = new SimpleDateFormat(
                message ? MESSAGE_CLOCK_FORMAT : FILE_NAME_FORMAT);
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    private static String getRecordName() {
        return getFormatClock(false);
    }

    public static String exprotExceptionLog(String devinfo, Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The top-level trace already includes "Caused by" sections; the loop then prints each
        // cause's full trace again after it.
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        String path = null;

        OutputStream output = null;
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                //如果sd 卡存在，使用sd卡路径
                String savePath = PATH + "/exception";
                createFolder(savePath);
                // Named by day only and opened without append, so a second export on the same day
                // replaces the first.
                File save = new File(savePath, getRecordName());

                output = new FileOutputStream(save);
                if (devinfo != null && devinfo.length() > 0) {
                    output.write(devinfo.getBytes());
                }
                output.write(result.getBytes());
                output.flush();

                path = save.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The absolute path of the saved file, or null when storage isn't mounted or writing
        // failed.
        return path;
    }

    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            // Descending by name; with yyyy-MM-dd names this puts the newest day first, and
            // "exception" sorts above digit-led names, so it comes first.
            return rhs.getName().compareTo(lhs.getName());
        }
    }

    private void cleanRecord() {
        // Listing and deleting run on a separate thread so the constructor doesn't wait on the
        // file system.
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                File direct = new File(PATH);

                if (!direct.exists() || !direct.isDirectory()) {
                    return;
                }

                File[] array = direct.listFiles();
                int len = (array == null ? 0 : array.length);

                // With fewer than MAX_RECORD_COUNT entries there is nothing to trim.
                if (len < MAX_RECORD_COUNT) {
                    return;
                }

                List<File> fileList = Arrays.asList(array);
                Collections.sort(fileList, new FileComparator());

                // With 13 entries and the limit 10, indexes 10 to 12 (the three oldest names) are
                // deleted.
                for (int i = MAX_RECORD_COUNT; i < len; i++) {
                    File tmp = fileList.get(i);
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                }
            }
        });
        runner.start();
    }
}

/*
 * Appends timestamped lines to a daily log file under PATH, with the disk work done on a
 * background ASyncTask so write returns at once. build returns one shared instance and reopens the
 * file if the last open or write failed. writeRecord runs on the worker thread: it rolls to a new
 * file when the date changes, retries a failed open only after a one-second pause, and deletes a
 * file that grows past the size limit. Creating the instance also prunes old files, and
 * exprotExceptionLog separately saves stack traces under an exception subfolder.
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Record
{
    /**
     * This is computed once at class load and restores PATH whenever PATH is set to null or empty.
     */
    private static final String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logger";
    /**
     * record path
     * 日志存储路径, 默认为SD.logger
     */
    public static String PATH = defaultPath;
    /**
     * max number of the log files
     * 最大存储文件数量，默认为10
     */
    public static int MAX_RECORD_COUNT = 10;
    /**
     * max size of single log file 20M
     * 最大单个日志文件尺寸，默认为20M
     */
    private static long maxFileSize = 20 * 1024 * 1024;

    public static final String FILE_NAME_FORMAT = "yyyy-MM-dd";

    private static Record instance = null;

    /**
     * This is synchronized so concurrent first calls create a single instance. A new instance
     * already opened its file in the constructor, so the validity check reopens only after a
     * failure, and without writeRecord's one-second pause.
     */
    public static synchronized Record build()
    {
        if(instance == null)
        {
            instance = new Record();
        }
        if(!instance.valid)
        {
            instance.initFile();
        }
        return instance;
    }

    private ASyncTask<String> asyncTask = null;
    private boolean valid = false;
    /**
     * This holds the uptime in milliseconds of the last failure; writeRecord waits until more than
     * 1000 ms have passed before it tries initFile again.
     */
    private long lastFailureTime = SystemClock.uptimeMillis();

    private Record()
    {
        initFile();
        cleanOldFiles();
    }

    private String fileName;
    private RandomAccessFile randomAccessFile;
    private class ASyncTaskImpl extends ASyncTask<String>
    {
        @Override
        public void onExecutingTask(String s)
        {
            writeRecord(s);
        }
    }

    private void closeFile()
    {
        try
        {
            if(randomAccessFile != null)
            {
                randomAccessFile.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes any open file and restores PATH and its directory. It then opens the file named by
     * FILE_NAME_FORMAT for today and seeks to its end so new lines are appended. Any IOException
     * leaves the recorder invalid and stamps lastFailureTime.
     */
    private synchronized boolean initFile()
    {
        try
        {
            closeFile();
            if(TextUtils.isEmpty(PATH))
            {
                PATH = defaultPath;
            }
            File dir = new File(PATH);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            fileName = getFileDateName();
            File file = new File(PATH, fileName);
            if (!file.exists())
            {
                Log.d("fenrorex", "create new file : " + file.getAbsolutePath());
                file.createNewFile();
            }
            Log.d("fenrorex", "init logger record");
            randomAccessFile = new RandomAccessFile(file, "rw");
            randomAccessFile.seek(randomAccessFile.length());
            // A running task is kept, so lines still queued on it go to the new file.
            if(asyncTask == null || !asyncTask.isValid())
            {
                asyncTask = new ASyncTaskImpl();
            }
            setValid(true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setValid(false);
        }
        return valid;
    }

    /**
     * The timestamp begins with the same yyyy-MM-dd text as fileName. A line stamped after
     * midnight therefore fails startsWith(fileName), and initFile rolls over to the next day's
     * file.
     */
    private synchronized boolean writeRecord(String content)
    {
        if (!TextUtils.isEmpty(content))
        {
            String date = formatTimestamp(true);
            if (!isValid())
            {
                // While the recorder is invalid and less than 1000 ms have passed since the
                // failure, no reopen is tried and the line is dropped.
                if (SystemClock.uptimeMillis() - lastFailureTime > 1000)
                {
                    initFile();
                }
            }
            else
            {
                if (!date.startsWith(fileName))
                {
                    initFile();
                }
            }

            if (isValid())
            {
                try
                {
                    if(randomAccessFile != null)
                    {
                        // Each line is the yyyy-MM-dd_HH-mm-ss timestamp, a space, the content and
                        // a newline, encoded with the platform default charset.
                        String str = date + " " + content + "\n";
                        randomAccessFile.write(str.getBytes());
                        // An oversized file is deleted and the recorder goes invalid, so a write
                        // more than one second later creates a fresh file with the same day name.
                        setValid(checkFileSize());
                    }
                    else
                    {
                        setValid(false);
                        Log.e("fenrorex", "write log outputStream is null");
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setValid(false);
                    Log.e("fenrorex", "write log exception");
                }
            }
        }
        return valid;
    }

    /**
     * Returns false only when the file exceeds 20 * 1024 * 1024 = 20971520 bytes, after deleting
     * it. A null file or a failed length read counts as within the limit.
     */
    private boolean checkFileSize()
    {
        try
        {
            if(randomAccessFile != null)
            {
                boolean success = randomAccessFile.length() <= maxFileSize;
                if (!success)
                {
                    new File(PATH, fileName).delete();
                }
                return success;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * write the content to log file
     * @param content content
     */
    public void write(String content)
    {
        // Only enqueues the content; the file write happens later in writeRecord on the worker
        // thread.
        if(asyncTask == null || !asyncTask.isValid())
        {
            asyncTask = new ASyncTaskImpl();
        }
        asyncTask.putTask(content);
    }

    /**
     * release when you don't need the logger, then this will release the asyncTask and outputStream
     */
    public void release()
    {
        if(asyncTask != null)
        {
            asyncTask.release();
        }
        asyncTask = null;
        closeFile();
        // Clearing the singleton makes the next build construct a new instance, which reopens the
        // file and reruns the cleanup.
        instance = null;
    }

    private void setValid(boolean valid)
    {
        this.valid = valid;
        if(!this.valid)
        {
            lastFailureTime = SystemClock.uptimeMillis();
        }
    }

    public boolean isValid()
    {
        return valid;
    }

    private static void ensureDirectory(String path)
    {
        File dir = new File(path);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    private static String formatTimestamp(boolean hasTime)
    {
        String s = hasTime ? "yyyy-MM-dd_HH-mm-ss" : FILE_NAME_FORMAT;
        SimpleDateFormat formatter = new SimpleDateFormat(s);
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    private static String getFileDateName()
    {
        return formatTimestamp(false);
    }

    /**
     * Writes pLog, if it is non-empty, then the stack trace of e and of each of its causes to
     * PATH/exception under today's date name. Returns the absolute path, or null when external
     * storage is unmounted or writing fails. Opening without append replaces that day's earlier
     * file.
     */
    public static String exprotExceptionLog(String pLog, Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Throwable t = e.getCause();
        while (t != null)
        {
            t.printStackTrace(pw);
            t = t.getCause();
        }
        pw.close();
        String sLog = sw.toString();

        String filePath = null;
        OutputStream stream = null;
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                String exceptionPath = PATH + "/exception";
                ensureDirectory(exceptionPath);
                File file = new File(exceptionPath, getFileDateName());
                stream = new FileOutputStream(file);
                if(pLog != null && pLog.length() > 0)
                {
                    stream.write(pLog.getBytes());
                }
                stream.write(sLog.getBytes());
                stream.flush();
                filePath = file.getAbsolutePath();
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        finally
        {
            try
            {
                if(stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        return filePath;
    }

    private class FileComparator implements Comparator<File>
    {
        @Override
        public int compare(File f1, File f2)
        {
            // With yyyy-MM-dd names, the reversed comparison puts the newest date first.
            return f2.getName().compareTo(f1.getName());
        }
    }

    /**
     * This runs on its own thread. With MAX_RECORD_COUNT or more entries, it sorts names newest
     * first and deletes every one past index MAX_RECORD_COUNT - 1. For example, with 10 and 13
     * entries, indexes 10 to 12, the three oldest, are deleted.
     */
    private void cleanOldFiles()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                File dir = new File(PATH);
                if(dir.exists() && dir.isDirectory())
                {
                    File[] files = dir.listFiles();
                    int size = files == null ? 0 : files.length;
                    if(size >= MAX_RECORD_COUNT)
                    {
                        List<File> fileList = Arrays.asList(files);
                        Collections.sort(fileList, new FileComparator());
                        for (int i = MAX_RECORD_COUNT; i < size; i++)
                        {
                            File file = fileList.get(i);
                            if(file.exists())
                            {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }).start();
    }
}

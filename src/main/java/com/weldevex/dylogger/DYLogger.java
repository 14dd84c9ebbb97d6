/*
 * Static logger that filters messages by a global level on the calling thread, then formats and
 * writes them on one background thread so output keeps call order. Each message carries the
 * caller's thread name and calling method; it is appended to the log file when file writing is on,
 * then sent to logcat at the matching priority. Level 4 goes to the developer path, which can also
 * buffer timestamped text in sDevSb while recording. The file size is checked every 100 rows and
 * the file is switched past the configured maximum; sendErrorLogMsg also dispatches errors as
 * engine events.
 */
package com.weldevex.dylogger;

import android.util.Log;

import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.settings.DYSettingsDefaults;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DYLogger
{
    /**
     * Saves sShowDeveloperLogs while recording forces developer logs on, so stopping recording can
     * restore it.
     */
    public static boolean sTempShowDeveloperLogs;
    public static long sTimeStarted = System.currentTimeMillis();
    public static boolean sRecordDevLogs = false;
    public static boolean sShowDeveloperLogs = false;
    public static boolean sWriteLogsToFile = true;
    // 0 = verbose, 1 = debug, 2 = warning, 3 = error, 4 = developer
    public static int sLogLvl = 2;
    /**
     * Rows written since the last file switch; log changes it only inside queued tasks, which all
     * run on the one logger thread.
     */
    public static int sRowsInLogFile = 0;
    public static StringBuilder sDevSb = new StringBuilder();

    /**
     * A single thread keeps messages in submission order, and file appends from different callers
     * never interleave.
     */
    public static ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("Logger"));

    public static synchronized void appendDevLogStr(String str)
    {
        // Synchronized with getDevLog and recordDevLogs because all three use sDevSb, which
        // recordDevLogs may replace.
        sDevSb.append(DYTime.getCurrentDateAndTime()).append(str).append(DYStrUtils.getLineSeparator());
    }

    public static void d(Object ... objs)
    {
        if(sLogLvl <= 1)
        {
            log(DYStrUtils.buildStr(objs), 1, null);
        }
    }

    /**
     * Logs as developer log when developer logs are on, and always as debug log.
     */
    public static void developer(Object ... objs)
    {
        if(sShowDeveloperLogs)
        {
            log(DYStrUtils.buildStr(objs), 4, null);
        }
        // With sLogLvl 1 and developer logs on, one call prints twice: once through the developer
        // path and once as debug.
        d(objs);
    }

    public static void e(Throwable t, Object ... objs)
    {
        // Level 4 is above 3, so setting it suppresses errors as well as d, v and w; only
        // developer() still logs.
        if(sLogLvl <= 3)
        {
            log(DYStrUtils.buildStr(objs), 3, t);
        }
    }

    public static String getCallingFunc()
    {
        StringBuilder callingFuncBuilder = null;
        try
        {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            // The fixed index assumes the caller reached log through exactly one level method such
            // as d or e; a longer chain, such as developer calling d, names the intermediate
            // method instead.
            String[] classNameSplitted = st[5].getClassName().split("\\.");
            callingFuncBuilder = new StringBuilder(classNameSplitted[classNameSplitted.length - 1]);
            callingFuncBuilder.append(".").append(st[5].getMethodName());
        }
        catch (Throwable ignored) {}
        return callingFuncBuilder.toString();
    }

    public static synchronized String getDevLog()
    {
        return sDevSb != null ? sDevSb.toString() : null;
    }

    public static int getLogLevel()
    {
        return sLogLvl;
    }

    public static String getStackTrace(Throwable t)
    {
        return android.util.Log.getStackTraceString(t);
    }

    public static long getTimeSinceStartImMillis()
    {
        return System.currentTimeMillis() - sTimeStarted;
    }

    public static void handleDevLog(String str)
    {
        str = DYStrUtils.buildStr(" DYDeveloper logs: ", str);
        android.util.Log.d("DYLogger", str);

        if(DYLogger.sRecordDevLogs)
        {
            appendDevLogStr(str);
        }
    }

    public static boolean isDeveloperLogsOn()
    {
        return sShowDeveloperLogs;
    }

    public static void log(final String str, final int logLvl, final Throwable t)
    {
        // Thread name and caller are captured here, because inside the task both would describe
        // the logger thread.
        final String currentThread = Thread.currentThread().getName();
        final String callingFunc = getCallingFunc();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" [").append(currentThread).append("] - ");
                    sb.append(callingFunc);
                    sb.append(" - ").append(str);

                    if(DYLogger.sWriteLogsToFile)
                    {
                        // Counted before the size check, so switchLogFileIfNeeded sees 100, 200
                        // and so on.
                        ++sRowsInLogFile;
                        DYFileWriter.appendToEOF(DYFilePaths.getLogFilePath().toString(), sb.toString());
                        switchLogFileIfNeeded();
                    }

                    switch(logLvl)
                    {
                        case 0:
                            android.util.Log.v("DYLogger", sb.toString());
                            break;
                        case 1:
                            android.util.Log.d("DYLogger", sb.toString());
                            break;
                        case 2:
                            android.util.Log.w("DYLogger", sb.toString());
                            break;
                        case 3:
                            android.util.Log.e("DYLogger", sb.toString(), t);
                            break;
                        case 4:
                            // The file line above carries thread and caller, but logcat receives
                            // only the raw text with the developer prefix.
                            handleDevLog(str);
                            break;
                    }
                }
                catch (Throwable t)
                {
                    // A failure inside a log task goes to logcat only: logging it through this
                    // logger would queue another task that fails the same way.
                    android.util.Log.e("DYLogger", "DYLogger Error", t);
                }
            }
        };
        sSerialExecutor.execute(runnable);
    }

    public static synchronized void recordDevLogs(boolean setRecordDevLogs)
    {
        sRecordDevLogs = setRecordDevLogs;
        boolean showDevLogs;
        if(setRecordDevLogs)
        {
            // Remembers the current flag before forcing developer logs on for the recording.
            sTempShowDeveloperLogs = DYLogger.sShowDeveloperLogs;
            showDevLogs = true;
        }
        else
        {
            // Stopping discards the buffered text and restores the flag saved when recording
            // began.
            sDevSb = new StringBuilder();
            showDevLogs = sTempShowDeveloperLogs;
        }
        setShowDeveloperLogs(showDevLogs);
    }

    public static void sendErrorLogMsg(Throwable t, Object ... objs)
    {
        e(t, objs);
        // The event is dispatched even when the level filter has dropped the local log.
        DYEventMsgHolder exceptionMsg = new DYEventMsgHolder(DYEvents.DY_ON_EXCEPTION_HAPPENED, new DYErrorLogMsg(t));
        DYEngine.getDispatcher().onEvent(exceptionMsg);
    }

    public static void setLogLevel(int logLevel)
    {
        sLogLvl = logLevel;
    }

    public static void setShowDeveloperLogs(boolean enableDeveloperLogs)
    {
        sShowDeveloperLogs = enableDeveloperLogs;
    }

    public static void setWriteLogsToFile(boolean writeLogsToFile)
    {
        sWriteLogsToFile = writeLogsToFile;
    }

    public static void switchLogFileIfNeeded()
    {
        // Example: at row 100 a file of more KB than MAX_LOG_FILE_SIZE is switched and the count
        // restarts at 0; at rows 1 to 99 the size is not read.
        if((sRowsInLogFile % 100) == 0)
        {
            boolean biggerFileSize = DYFileHelper.getSizeInKB(DYFilePaths.getLogFilePath()) > DYSettingsDefaults.MAX_LOG_FILE_SIZE;
            if(biggerFileSize)
            {
                // Runs on the logger thread and queues a further task behind the current one.
                DYLogger.d("switching log file, biggerFileSize: ", biggerFileSize);
                DYFilePaths.switchLogFile();
                sRowsInLogFile = 0;
            }
        }
    }

    public static void v(Object ... objs)
    {
        if(sLogLvl <= 0)
        {
            log(DYStrUtils.buildStr(objs), 0, null);
        }
    }

    public static void w(Object ... objs)
    {
        if(sLogLvl <= 2)
        {
            log(DYStrUtils.buildStr(objs), 2, null);
        }
    }
}

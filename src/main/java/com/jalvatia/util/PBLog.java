/*
 * Static logging helpers that write to Logcat under one fixed tag, gated by the public LOG_ENABLED
 * switch. Each level has a one-argument form, which builds its prefix from the calling class,
 * method and line, and a tag form, which combines the given tag with the thread name. Every call
 * also goes through writeLogFile. init separately opens an append-mode stream to a log file in
 * external storage, and does so only once after it succeeds.
 */
package com.jalvatia.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;

public class PBLog {

    private static final String LOG_TAG = "jalvatia";

	private static final String CLASS_NAME = PBLog.class.getName();

	/**
	 * Public and mutable, so any code can switch off all output at runtime. When false, every
	 * logging method returns before formatting anything.
	 */
	public static boolean LOG_ENABLED = true;

	/**
	 * Set to true only after the stream opens. It makes init return early on later calls, while a
	 * failed attempt can be retried.
	 */
	private static boolean fileLogReady;

	private static PrintStream logStream;

	/**
	 * The fixed index 4 ties the result to call depth, so this must be reached through exactly one
	 * public logging method or a different frame is reported. The class name is cut after its last
	 * dot; for example, "com.jalvatia.util.UniqueIdProvider" gives "UniqueIdProvider", producing
	 * text like "UniqueIdProvider [main] [getUniqueId 770]".
	 */
	private static String callerInfo() {
		String threadName = Thread.currentThread().getName();
		StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
		String className = caller.getClassName();
		String methodName = caller.getMethodName();
		int lineNumber = caller.getLineNumber();
		String tag = className.substring(className.lastIndexOf(".") + 1, className.length());
		return String.format(Locale.getDefault(), "%s [%s] [%s %d]", tag, threadName, methodName, lineNumber);
	}

	/**
	 * Builds "<tag>: [<thread>]  : <msg>"; for example, tag "Net" and msg "ok" on thread main give
	 * "Net: [main]  : ok".
	 */
	private static String formatMessage(String tag, String msg) {
		String threadInfo = ": [" + Thread.currentThread().getName() + "] ";
		return tag + threadInfo + " : " + msg;
	}

	/**
	 * The one-argument forms of d, e, i and w all send to Log.d. The level letter is passed only
	 * to writeLogFile.
	 */
	public static void d(String msg) {
        if (LOG_ENABLED) {
            String tag = callerInfo();
            Log.d(LOG_TAG, tag + " | " + msg);
            writeLogFile("D", tag, msg, null);
        }
	}

	/**
	 * Tag forms replace msg with the formatted line, so writeLogFile receives the tag both on its
	 * own and inside msg.
	 */
	public static void d(String tag, String msg) {
        if (LOG_ENABLED) {
            msg = formatMessage(tag, msg);
            Log.d(LOG_TAG, msg);
            writeLogFile("D", tag, msg, null);
        }
    }

    public static void e(String msg) {
        if (LOG_ENABLED) {
            String tag = callerInfo();
            Log.d(LOG_TAG, tag + " | " + msg);
            writeLogFile("E", tag, msg, null);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLED) {
            msg = formatMessage(tag, msg);
            Log.e(LOG_TAG, msg);
            writeLogFile("E", tag, msg, null);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG_ENABLED) {
            msg = formatMessage(tag, msg);
            Log.e(LOG_TAG, msg, tr);
            writeLogFile("E", tag, msg, tr);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (LOG_ENABLED) {
            String tag = callerInfo();
            Log.d(LOG_TAG, tag + " | " + msg);
            writeLogFile("E", tag, msg, tr);
        }
    }

	public static void i(String msg) {
        if (LOG_ENABLED) {
            String tag = callerInfo();
            Log.d(LOG_TAG, tag + " | " + msg);
            writeLogFile("I", tag, msg, null);
        }
	}

	public static void i(String tag, String msg) {
        if (LOG_ENABLED) {
            msg = formatMessage(tag, msg);
            Log.i(LOG_TAG, msg);
            writeLogFile("I", tag, msg, null);
        }
    }

    /**
     * Synchronized so that concurrent first calls open the stream only once. The file is created
     * if missing and opened for append with auto-flush, and any earlier stream is closed first.
     * Any exception is logged and leaves fileLogReady false.
     */
    public static synchronized void init() {
        if (fileLogReady) {
            return;
        }

        try {
            // The log file, jalvatia.log, is placed at the root of shared external storage rather
            // than in an app-specific directory.
            File dir = Environment.getExternalStorageDirectory().getAbsoluteFile();
            if (dir != null) {
                File file = new File(dir, "jalvatia.log");
                file.createNewFile();
                Log.d(LOG_TAG, CLASS_NAME + " : Log to file : " + file);
                if (logStream != null) {
                    logStream.close();
                }
                logStream = new PrintStream(new FileOutputStream(file, true), true);
                fileLogReady = true;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "init log stream failed", e);
        }
    }

    // File logging is disabled; this is intentionally a no-op.
    private static void writeLogFile(String type, String tag, String msg, Throwable tr) {
    }

    public static void w(String msg) {
        if (LOG_ENABLED) {
            String tag = callerInfo();
            Log.d(LOG_TAG, tag + " | " + msg);
            writeLogFile("W", tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLED) {
            msg = formatMessage(tag, msg);
            Log.w(LOG_TAG, msg);
            writeLogFile("W", tag, msg, null);
        }
    }

    /**
     * Closes the static stream shared by all callers whenever an instance is finalized.
     * fileLogReady is not reset here.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (logStream != null) {
            logStream.close();
        }
    }

}

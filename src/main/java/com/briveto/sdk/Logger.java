/*
 * Keeps one process-wide logger that sends formatted messages to logcat and, when a path is set,
 * appends them to a log file that is rolled into timestamped copies once it grows past a size
 * limit. Each level method passes through log(), which filters by level, builds the message in a
 * per-thread buffer with format(), and writes a header plus that buffer through a lazily opened
 * WriterFormatter. flush() closes the writer so the next write reopens the file in append mode,
 * and roll() renames the file and deletes surplus copies. For files on external storage, a
 * broadcast receiver tracks whether the storage is mounted and writable, and the media scanner is
 * told about files it creates, renames or deletes.
 */
package com.briveto.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.FormatterClosedException;
import java.util.GregorianCalendar;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
 * This class implements static global logger. Log messages can be written to logcat and optionally to a
 * rolling log file as well.
 */
public class Logger {
    /**
     * Every logcat line uses this tag; the tag passed to each call only becomes the bracketed
     * prefix inside the message.
     */
    protected static final String TAG = "Swirl";

    /**
     * Makes init() configure state only on its first call; later calls just log a new start
     * banner.
     */
    private static boolean sInitialized = false;

    // Application context to support file log directory access
    private static Context sAppContext = null;

    // Log level
    public enum LogLevel {
        NONE(0),
        ERROR(1),
        WARNING(2),
        INFO(3),
        VERBOSE(4),
        NOTIFY(5),
        DEBUG(6),
        DEBUG2(7),
        DEBUG3(8);

        private final int intVal;

        LogLevel(int val) {
            intVal = val;
        }

        public int toInteger() {
            return intVal;
        }

        public static LogLevel fromInteger(int val) {
            val = Math.max(0, Math.min(LogLevel.DEBUG3.toInteger(), val));
            for (LogLevel level : LogLevel.values()) {
                if (level.toInteger() == val) {
                    return level;
                }
            }
            return null;
        }
    };

    private static LogLevel sLogLevel = LogLevel.INFO;

    // True if should write to logcat
    private static boolean sConsole = true;

    // True if should show notifications
    private static boolean sNotify = false;

    // Maximum number of rolled file logs
    private static int sMaxLogFiles = 0;

    // Maximum size in bytes of a single log file
    private static long sMaxLogSize = 0;

    // Is rolling the log file in process (file writing is skipped meanwhile)
    private static boolean sRolling = false;

    // Path of the current log file
    private static File sPath = null;
    /**
     * True when the log path lies under the external storage directory, so file writes also depend
     * on sExternalWriteMounted.
     */
    private static boolean sPathExternal = false;
    /**
     * Kept current by registerReceiver() and StateReceiver; log() skips external file writes while
     * it is false.
     */
    private static boolean sExternalWriteMounted = false;

    // Receiver for removable storage state changes
    private static StateReceiver sExternalStateReceiver = new StateReceiver();

    // Writer & formatter for writing log file
    private static WriterFormatter sWriter = null;

    // Calendar for creating timestamps
    private static Calendar sCalendar = new GregorianCalendar(Locale.US);
    /**
     * Shared with sCalendar for building file-line timestamps, and only used inside the
     * Logger.class lock in log().
     */
    private static Date sDate = new Date();

    // Formatter for assembling messages
    private static final ThreadLocal<Formatter> sFormatter = new ThreadLocal<Formatter>() {
        // Each thread gets its own Formatter over a reusable StringBuilder, so messages are built
        // without locking.
        @Override protected Formatter initialValue() {
            return new Formatter(new StringBuilder(), Locale.US);
        }
    };

    /*
     * Initializes the logger
     *
     * @param appContext Android application context, can be null in which case no file logging to external
     *        storage is done
     * @param path Path to the log file, assumed to be on external storage if inside Environment.getExternalStorageDirectory()
     * @param logLevel Initial log level
     * @param console True to enable writing to logcat
     * @param background True if started in the background
     */
    public static synchronized void init(Context appContext, File path, LogLevel logLevel, boolean console, boolean background) {
        // On first call this sets the defaults: no notifications, four rolled files and the
        // Util.mb(4L) size limit. The path must be set after sAppContext, because setPath() needs
        // the context to check the external write permission.
        if (!sInitialized) {
            sInitialized = true;
            sAppContext = appContext;
            sLogLevel = logLevel;
            sConsole = console;
            sNotify = false;
            sMaxLogFiles = 4;
            sMaxLogSize = Util.mb(4L);
            setPath(path);
            start(false, background);
        } else {
            // On re-initialization the settings stay as they were, and only the start banner is
            // logged with reset=true.
            start(true, background);
        }
    }

    public static synchronized void setLogLevel(LogLevel level) {
        sLogLevel = level;
    }

    public static void setConsole(boolean enabled) {
        sConsole = enabled;
    }

    public static void setNotify (boolean enabled)  {
        sNotify = enabled;
    }

    public static void setMaxLogFiles(int max) {
        sMaxLogFiles = max;
    }

    public static void setMaxLogSize(long max) {
        sMaxLogSize = max;
    }

    public static synchronized void setPath(File path) {
        // Closes any open writer first, so the next log() opens a writer on the new path.
        flush();
        sPath = path;
        if (sPath == null) {
            sPathExternal = false;
            if (sConsole) Log.d(TAG, format(TAG, "no file log path").toString());
            unregisterReceiver();
        } else {
            File base = Environment.getExternalStorageDirectory();
            // Works by substring containment; for example, with base /storage/emulated/0, a path
            // such as /storage/emulated/0/logs/app.log counts as external.
            sPathExternal = (base != null && path.getAbsolutePath().contains(base.getAbsolutePath()));
            if (sPathExternal) {
                // Without a context or without the write permission, file logging is turned off by
                // clearing sPath.
                if (sAppContext == null || !Util.hasPermission(sAppContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    sPath = null;
                    sPathExternal = false;
                    if (sConsole) Log.d(TAG, format(TAG, "no file logging, can't verify external write permission").toString());
                    unregisterReceiver();
                } else {
                    registerReceiver();
                }
            } else {
                unregisterReceiver();
                // Internal paths need no mount tracking, only a parent directory that exists.
                verifyLogDirectory();
            }
        }
    }

    /**
     * Clears sPath when the parent directory can neither be created nor found. mkdirs() returns
     * false for a directory that already exists, which is why isDirectory() is checked as well.
     * Returns whether file logging can go on.
     */
    private static synchronized boolean verifyLogDirectory() {
        boolean success = false;
        if (sPath != null) {
            File directory = sPath.getParentFile();
            if (directory.mkdirs() || directory.isDirectory()) {
                success = true;
            } else {
                sPath = null;
                sPathExternal = false;
                if (sConsole) Log.d(TAG, format(TAG, "no file logging, can't create directory structure").toString());
            }
        }
        return success;
    }

    /**
     * Writes the banner at INFO, except the path line, which is at DEBUG. It then flushes so the
     * banner reaches the file and the writer is closed.
     */
    private static synchronized void start(boolean reinit, boolean background) {
        i(TAG, "START: ==========================================================================");
        i(TAG, "START: Swirl SDK %s Android %d Memory:%d Uptime:%d background=%b reset=%b", "2.5.2 (21389r)", android.os.Build.VERSION.SDK_INT, Runtime.getRuntime().totalMemory(), SystemClock.uptimeMillis(),  background, reinit);
        d(TAG, "START: LOG_PATH=%s", sPath);
        i(TAG, "START: ==========================================================================");
        flush();
    }

    public static boolean e(String tag, String message, Object... args) {
        return log(LogLevel.ERROR, tag, message, args);
    }

    public static boolean w(String tag, String message, Object... args) {
        return log(LogLevel.WARNING, tag, message, args);
    }

    public static boolean i(String tag, String message, Object... args) {
        return log(LogLevel.INFO, tag, message, args);
    }

    public static boolean v(String tag, String message, Object... args) {
        return log(LogLevel.VERBOSE, tag, message, args);
    }

    public static boolean n(String tag, String message, Object... args) {
        return log(LogLevel.NOTIFY, tag, message, args);
    }

    public static boolean d(String tag, String message, Object... args) {
        return log(LogLevel.DEBUG, tag, message, args);
    }

    public static boolean d2(String tag, String message, Object... args) {
        return log(LogLevel.DEBUG2, tag, message, args);
    }

    public static boolean d3(String tag, String message, Object... args) {
        return log(LogLevel.DEBUG3, tag, message, args);
    }

    /**
     * Returns true when the level passes the filter, even if the file write then fails.
     */
    private static boolean log(LogLevel level, String tag, String format, Object... args) {
        boolean result = false;

        // Uses enum order, which matches intVal. For example, with sLogLevel INFO (3), ERROR,
        // WARNING and INFO pass, while VERBOSE (4) and the levels above it are dropped. With NONE
        // every level method is filtered out.
        if (sLogLevel.ordinal() >= level.ordinal()) {
            result = true;

            String message;
            try {
                message = format(tag, format, args).toString();
            } catch (IllegalFormatException ex) {
                // A bad format string or mismatched arguments are not thrown to the caller; they
                // are logged at ERROR with the raw format and the argument list.
                level = LogLevel.ERROR;
                message = format(tag, "IllegalFormatException: \"" + format + "\" " + Arrays.asList(args)).toString();
            }

            if (sConsole) {
                switch (level) {
                    case NONE:
                        break;
                    case ERROR:
                        Log.e(TAG, message);
                        break;
                    case WARNING:
                        Log.w(TAG, message);
                        break;
                    case INFO:
                        Log.i(TAG, message);
                        break;
                    case VERBOSE:
                    case NOTIFY:
                        Log.v(TAG, message);
                        break;
                    case DEBUG:
                    case DEBUG2:
                    case DEBUG3:
                        Log.d(TAG, message);
                        break;
                }
            }

            if (!sRolling) {
                synchronized (Logger.class) {
                    try {
                        // A size limit of zero or less, a null path, or unmounted external storage
                        // turns off file writing, while logcat output goes on.
                        if (sMaxLogSize > 0 && sPath != null && (!sPathExternal || sExternalWriteMounted)) {
                            if (sWriter == null) {
                                sWriter = new WriterFormatter(sPath);
                                // A byte count of zero means the file is new, so it is scanned to
                                // make it visible through the media store.
                                if (sAppContext != null && sPathExternal && sWriter.getByteCount() == 0) {
                                    MediaScannerConnection.scanFile(sAppContext, new String[]{sPath.getAbsolutePath()}, null, null);
                                }
                            }

                            sDate.setTime(System.currentTimeMillis());
                            sCalendar.setTime(sDate);

                            Formatter formatter = sWriter.getFormatter();
                            Writer writer = sWriter.getWriter();

                            // The header holds the date, the time with milliseconds, the zone
                            // offset, epoch seconds to three decimals, the thread id as at least
                            // four uppercase hex digits (tid 255 gives 00FF), and the level name
                            // padded to seven characters.
                            formatter.format("[%1$tF %1$tT.%1$tL %1$tz %2$.3f] %3$04X %4$-7s ",
                                    sCalendar,
                                    sDate.getTime() / 1000.0,
                                    android.os.Process.myTid(),
                                    level.name());
                            // Appends the message that format() left in this thread's buffer. The
                            // header went through the same BufferedWriter via the file Formatter,
                            // so the two stay in order.
                            writer.append((StringBuilder) sFormatter.get().out());
                            writer.write(10);

                            long byteCount = sWriter.getByteCount();
                            // ERROR and WARNING lines are flushed at once and the writer is
                            // closed. The count flush() returns then includes everything buffered,
                            // while for other levels the count lags behind the BufferedWriter.
                            if (level.ordinal() <= LogLevel.WARNING.ordinal()) {
                                byteCount = flush();
                            }
                            // For example, with a limit of 1000 bytes, a file at 990 bytes plus a
                            // 20-byte line reaches 1010, so the file is rolled.
                            if (byteCount >= sMaxLogSize) {
                                roll(true);
                            }
                        }
                    } catch (FileNotFoundException fnfe) {
                        if (sConsole) Log.d(TAG, format(TAG, "error opening log file %s", fnfe).toString());
                    } catch (IOException ioe) {
                        if (sConsole) Log.d(TAG, format(TAG, "error writing log file %s", ioe).toString());
                        // Dropping the writer makes the next log() reopen the file, instead of
                        // reusing a writer that failed.
                        flush();
                    } catch (FormatterClosedException fce) {
                        if (sConsole) Log.d(TAG, format(TAG, "error writing log file %s", fce).toString());
                        flush();
                    }
                }
            }
        }

        return result;
    }

    /**
     * The StringBuilder it returns is this thread's shared buffer, and the next format() on the
     * same thread overwrites it. With no arguments the text is copied literally, so "100% done" is
     * safe; with arguments it goes through Formatter and can throw IllegalFormatException.
     */
    protected static StringBuilder format(String tag, String format, Object... args) {
        Formatter formatter = sFormatter.get();
        StringBuilder out = (StringBuilder) formatter.out();
        out.setLength(0);
        out.append('[').append(tag).append("] ");
        if (args.length == 0) {
            out.append(format);
        } else {
            formatter.format(format, args);
        }

        return out;
    }

    /**
     * Closes the writer rather than just flushing it. Returns the final file size, or -1 if no
     * writer was open.
     */
    protected static synchronized long flush() {
        long byteCount;
        if (sWriter == null) {
            byteCount = -1;
        } else {
            Writer writer = sWriter.getWriter();
            if (writer != null) {
                Util.flushSilently(writer);
                Util.closeSilently(writer);
            }
            byteCount = sWriter.getByteCount();
            sWriter = null;
            if (sAppContext != null && sPathExternal) {
                MediaScannerConnection.scanFile(sAppContext, new String[]{sPath.getAbsolutePath()}, null, null);
            }
        }
        return byteCount;
    }

    /*
     * Rolls log files
     *
     * @param purge True to remove old log files
     */
    protected static void roll(boolean purge) {
        if (!sRolling) {
            sRolling = true;
            flush();

            List<String> paths = new ArrayList<String>();
            // The rolled name keeps the base name and the extension, with the current time in
            // between, formatted without decimals.
            File rolled = new File(String.format(Locale.US, "%s.%.0f.%s", Util.fileWithoutExtension(sPath), Util.currentTime(), Util.fileExtension(sPath)));
            boolean renamed = sPath.renameTo(rolled);
            // A rename that fails leaves the file in place; it keeps growing and triggers another
            // roll on the next write.
            if (renamed) {
                paths.add(sPath.getAbsolutePath());
                paths.add(rolled.getAbsolutePath());
            }

            if (purge) {
                List<File> older = rolledLogs();
                Iterator<File> itr = older.iterator();
                // Deletes files in list order while at least sMaxLogFiles copies remain. For
                // example, with a limit of 4 and 5 copies, two are deleted and 3 are left.
                while (itr.hasNext() && older.size() >= sMaxLogFiles) {
                    File file = itr.next();
                    Util.remove(file);
                    itr.remove();

                    paths.add(file.getAbsolutePath());
                }
            }

            sRolling = false;
            // Scans the old path, the new path and the deleted paths, so the media store reflects
            // the rename and the removals.
            if (sPathExternal && sAppContext != null && paths.size() > 0) {
                String[] pathsArray = paths.toArray(new String[paths.size()]);
                MediaScannerConnection.scanFile(sAppContext, pathsArray, null, null);
            }
        }
    }

    /*
     * Finds all rolled old log files
     *
     * @return older log files other than the main log file
     */
    protected static synchronized List<File> rolledLogs() {
        // Lists the directory entries that match the log file's base name, then removes the live
        // log file from the list.
        List<File> all = Util.contentsOfDirectoryAsFiles(sPath.getParentFile(), Util.fileWithoutExtension(sPath.getName()), true);
        all.remove(sPath);
        return all;
    }

    private static synchronized void registerReceiver() {
        if (sAppContext == null) {
            sExternalWriteMounted = false;
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_NOFS);
            filter.addDataScheme("file");
            // The broadcasts only report changes, so the current state is read once right after
            // registering.
            sAppContext.registerReceiver(sExternalStateReceiver, filter);

            sExternalWriteMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (sExternalWriteMounted) {
                if (!verifyLogDirectory()) {
                    unregisterReceiver();
                }
            } else {
                if (sConsole) Log.d(TAG, format(TAG, "external storage not mounted & writable, will only log then").toString());
            }
        }
    }

    /**
     * Also marks external storage as unwritable. Android throws when the receiver was never
     * registered, and that is ignored here because setPath() may call this method more than once.
     */
    private static synchronized void unregisterReceiver() {
        sExternalWriteMounted = false;
        if (sAppContext != null) {
            try {
                sAppContext.unregisterReceiver(sExternalStateReceiver);
            } catch (Exception ex) {
                // Don't care
            }
        }
    }

    // Class for writing to and sizing a log file
    private static class SizingFileOutputStream extends FileOutputStream {
        private long mByteCount;

        /**
         * Opens the file in append mode and starts the count at the file's current length, so the
         * count tracks the whole file size.
         */
        public SizingFileOutputStream(File path) throws FileNotFoundException {
            super(path, true);
            mByteCount = path.length();
        }

        public long getByteCount() {
            return mByteCount;
        }

        /**
         * Counts only bytes that reach the file stream; data still held by the BufferedWriter
         * above it is not counted yet.
         */
        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
            mByteCount++;
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            super.write(buffer);
            mByteCount += buffer.length;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            mByteCount += count;
        }
    };

    // Class for formatting log file entries
    private static class WriterFormatter {
        private SizingFileOutputStream mSizingOutputStream;
        private BufferedWriter mBufferedWriter;
        private Formatter mFormatter;

        /**
         * Stacks a Formatter on a BufferedWriter on a UTF-8 OutputStreamWriter on the sizing
         * stream. The formatter and the writer share one buffer, so both write into the same
         * ordered output.
         */
        public WriterFormatter(File path) throws FileNotFoundException {
            mSizingOutputStream = new SizingFileOutputStream(path);
            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mSizingOutputStream, Charset.forName("UTF-8").newEncoder()));
            mFormatter = new Formatter(mBufferedWriter, Locale.US);
        }

        public Writer getWriter() {
            return mBufferedWriter;
        }

        public Formatter getFormatter() {
            return mFormatter;
        }

        public long getByteCount() {
            return mSizingOutputStream != null ? mSizingOutputStream.getByteCount() : 0;
        }
    };

    // Class for observing removable storage mount/unmount events
    private static class StateReceiver extends BroadcastReceiver {

        /**
         * If file logging no longer targets external storage, the receiver unregisters itself. Any
         * action other than a mount marks storage unwritable, and so does a mount reported as
         * read-only. A writable mount re-checks the log directory.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getDataString();
            if (sConsole) Log.d(TAG, format(TAG, "external storage state %s path %s", action, data).toString());

            synchronized (Logger.class) {
                if (sPath == null || !sPathExternal) {
                    unregisterReceiver();
                } else if (!(Intent.ACTION_MEDIA_MOUNTED.equals(action))) {
                    sExternalWriteMounted = false;
                } else if (intent.getBooleanExtra("read-only", false)) {
                    if (sConsole) Log.d(TAG, format(TAG, "external storage mounted but read-only").toString());
                    sExternalWriteMounted = false;
                } else {
                    sExternalWriteMounted = true;
                    if (!verifyLogDirectory()) {
                        unregisterReceiver();
                    }
                }
            }
        }
    };
}

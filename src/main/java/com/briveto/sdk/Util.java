package com.briveto.sdk;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Flushable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** General helper class for commonly used functions. */
public final class Util {

    private static final String TAG = "Util";
    private static final int SIZE_INT = 4;
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final Map<String, Object> colors = new HashMap<>();
    static {
        colors.put("black",         0xff000000);
        colors.put("blue",          0xff0000ff);
        colors.put("cyan",          0xff00ffff);
        colors.put("dkgray",        0xff444444);
        colors.put("darkGray",      0xff444444);
        colors.put("gray",          0xff888888);
        colors.put("green",         0xff00ff00);
        colors.put("ltgray",        0xffcccccc);
        colors.put("lightGray",     0xffcccccc);
        colors.put("magenta",       0xffff00ff);
        colors.put("red",           0xffff0000);
        colors.put("transparent",   0x00000000);
        colors.put("clear",         0x00000000);
        colors.put("white",         0xffffffff);
        colors.put("yellow",        0xffffff00);
    }

    private Util() {

    }

    /**
     * Returns the current unix epoch time (seconds since Jan 1, 1970, absolute).
     */
    public static double currentTime() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * Module method that returns a calculated epoch time from the elapsed nanoseconds since boot
     * (it uses the elapsedRealtimeNanos function in the {@link android.os.SystemClock} class).
     *
     * @param nanos elapsed nanoseconds since boot
     * @return epoch time of the creation time of the nanoseconds
     */
    public static double timeFromElapsedNanos(long nanos) {
        // The difference is the age of the timestamp in milliseconds; subtracting it from
        // wall-clock now gives the epoch time it was taken. Example: elapsed now 10,000,000,000 ns
        // and nanos 7,000,000,000 ns gives real 3000 ms, so the result is now minus 3 seconds.
        long real = (SystemClock.elapsedRealtimeNanos() - nanos) / 1000000L;
        return (System.currentTimeMillis() - real) / 1000.0;
    }

    /**
     * Return SHA256 hash of the supplied string.
     * @param str string to hash
     * @return hash string
     */
    public static String SHA256(String str) {
        if (str != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform default charset, so the hash depends on that encoding
                // for non-ASCII input.
                byte[] hash = digest.digest(str.getBytes());
                return Util.byteArrayToHexString(hash);
            } catch (NoSuchAlgorithmException e) {
                Logger.e(TAG, "SHA-256 is not available");
            }
        }

        return null;
    }

    /**
     * Remove a file.
     * @param fileRef The file reference, or null for no-op
     * @return true if the file was successfully deleted, false if not
     */
    public static boolean remove(File fileRef) {
        if (fileRef == null) {
            Logger.d2(TAG, "can't remove null file");
        } else if (!fileRef.delete()) {
            // delete() failing on a file that no longer exists is logged at debug level only; both
            // failure paths return false.
            if (fileRef.exists()) {
                Logger.e(TAG, "can't remove file %s", fileRef);
            } else {
                Logger.d2(TAG, "can't remove file, not found or already removed %s", fileRef);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Given a file reference, return its pathname minus the file extension and any "."
     * @param f file
     * @return pathname minus extension
     */
    public static String fileWithoutExtension(File f) {
        // A name without '.' makes lastIndexOf return -1 and substring throw; the '.' found may
        // also lie in a directory name.
        return f == null ? null : f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.'));
    }

    /**
     * Given a file reference, return its pathname minus the file extension and any "."
     * @param filename file string
     * @return pathname minus extension
     */
    public static String fileWithoutExtension(String filename) {
        return filename == null ? null : filename.substring(0, filename.lastIndexOf('.'));
    }

    /**
     * Given a file reference, return its file extension, minus any "."
     * @param f file, or null for null
     * @return file extension, or null for null
     */
    public static String fileExtension(File f) {
        // With no '.' the whole absolute path is returned, since lastIndexOf gives -1 and the
        // substring starts at 0.
        return f == null ? null : f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf('.') + 1);
    }

    /**
     * Given a file filename, return its file extension, minus any "."
     * @param filename file filename, or null for null
     * @return file extension, or null for null
     */
    public static String fileExtension(String filename) {
        return filename == null ? null : filename.substring(filename.lastIndexOf('.') + 1);
    }

    /**
     * Returns all files in a directory with a given prefix.
     * @param dirFile Path, or null for empty list
     * @param prefix Prefix to match
     * @param sort Whether to sort the returned list
     * @return files in the given directory matching the prefix
     */
    public static List<String> contentsOfDirectory(File dirFile, final String prefix, final boolean sort) {
        final List<String> contents;
        if (dirFile == null) {
            contents = new ArrayList<>();
        } else {
            final FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix);
                }
            };
            final String[] names = dirFile.list(filter);
            // Arrays.asList has a fixed size; callers must not add to or remove from the list
            // returned here.
            contents = names != null ? Arrays.asList(names) : new ArrayList<String>();
            if (sort) {
                Collections.sort(contents);
            }
        }
        return contents;
    }

    /**
     * Returns all files in a directory with a given prefix.
     * @param dirFile Path, or null for empty list
     * @param prefix Prefix to match
     * @param sort Whether to sort the returned list
     * @return files in the given directory matching the prefix
     */
    public static List<File> contentsOfDirectoryAsFiles(File dirFile, final String prefix, final boolean sort) {
        final List<File> contents;
        if (dirFile == null) {
            contents = new ArrayList<>();
        } else {
            final FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix);
                }
            };
            // listFiles returns null when the path is not a readable directory, which gives an
            // empty list.
            final File[] originalFiles = dirFile.listFiles(filter);
            contents = new ArrayList<>();
            if (originalFiles != null) {
                Collections.addAll(contents, originalFiles);
            }
            if (sort) {
                // Sorting File objects compares their full paths, not just names.
                Collections.sort(contents);
            }
        }
        return contents;
    }

    /**
     * Convenience function to multiply by 1024 (1k)
     * @param value k's
     * @return sizeof(k's)
     */
    public static long kb(long value) {
        return 1024 * value;
    }

    /**
     * Convenience function to multiply by 1024*1024 (1MB)
     * @param value MB's
     * @return sizeof(MB's)
     */
    public static long mb(long value) {
        // The multiplier is an int but value is long, so the product is computed in long and does
        // not overflow for values that fit.
        return 1024 * 1024 * value;
    }

    /**
     * Invokes flush() with an eating try/catch, to clean up code.
     * @param flushable Flushable object
     */
    public static void flushSilently(Flushable flushable) {
        if (flushable != null) {
            try {
                flushable.flush();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Invokes close() with an eating try/catch, to clean up code.
     * @param closeable Closeable object
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Convert Bytes[] to byte[]
     * @param oBytes bytes array
     * @return primitive bytes array
     */
    public static byte[] toPrimitive(Byte[] oBytes) {
        if (oBytes == null) {
            return null;
        } else if (oBytes.length == 0) {
            return new byte[0];
        }

        final byte[] result = new byte[oBytes.length];
        for (int i = 0; i < oBytes.length; i++) {
            // A null element unboxes and throws NullPointerException.
            result[i] = oBytes[i];
        }
        return result;
    }

    /**
     * Returns the bytes array converted to a hex string.
     * @param bytes byte array
     * @return hex string
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(false, bytes, 0, bytes.length);
    }

    /**
     * Returns the bytes array converted to a hex string.
     * @param reverse whether to convert the bytes in reverse order
     * @param bytes byte array
     * @param off offset into the byte array
     * @param len length in bytes of the data to be converted
     * @return hex string
     */
    public static String byteArrayToHexString(boolean reverse, byte[] bytes, int off, int len) {
        final char[] hexChars = new char[len * 2];
        // Last index of the range, used when reversing so the output begins with the
        // highest-addressed byte. Example: off 2 and len 3 read bytes 4, 3, 2.
        final int offset = off + len - 1;
        for (int i = 0; i < len; i++) {
            int v;
            if (reverse) {
                // Masking with 0xFF turns a negative byte into 0 to 255 so the shift picks a valid
                // hex digit.
                v = bytes[offset - i] & 0xFF;
            } else {
                v = bytes[off + i] & 0xFF;
            }
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns a byte array from a hex string.
     * @param s hex string
     * @return byte array
     */
    public static byte[] hexStringToByteArray(String s) {
        // A null string yields an empty array rather than null.
        final int len = s != null ? s.length() : 0;
        // An odd-length string loses its final character when halved, and reading charAt(i+1) for
        // it throws. Invalid digits give -1 from Character.digit, which corrupts the byte.
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns an Byte[] object array from a hex string.
     * @param s hex string
     * @return object byte array
     */
    public static Byte[] hexStringToByteArrayObject(String s) {
        final int len = s != null ? s.length() : 0;
        final Byte[] data = new Byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Repeating-key XOR obfuscation, applied in place.
     * @param src value bytes
     * @param key obfuscation key bytes
     * @return Input value bytes with key obfuscation
     */
    private static byte[] frobInternal(byte[] src, byte[] key) {
        // A zero-length key would make the modulo throw ArithmeticException; both public callers
        // check the length first.
        final int keyLen = key.length;
        for (int i = 0; i < src.length; i++) {
            src[i] ^= key[i % keyLen];
        }

        return src;
    }

    /**
     * Appends a big-endian key version to an XOR obfuscated array of value bytes.
     * @param src value bytes
     * @param key obfuscation key bytes
     * @param keyVersion key version
     * @return obfuscated value bytes
     */
    public static byte[] frob(byte[] src, byte[] key, int keyVersion) {
        // With an empty key no version is appended, so unfrob, which also requires a non-empty
        // key, passes such data through unchanged.
        if (key.length > 0) {
            final byte[] keyBytes = ByteBuffer.allocate(SIZE_INT)
                                              .putInt(keyVersion)
                                              .array();
            // Layout is the XORed value followed by four version bytes. Example: 3 value bytes
            // with version 1 give 7 bytes ending 00 00 00 01.
            byte[] encoded = new byte[src.length + SIZE_INT];
            // frobInternal XORs in place, so the caller's src array is altered as well as copied
            // into the result.
            byte[] b = frobInternal(src, key);
            System.arraycopy(b, 0, encoded, 0, b.length);
            System.arraycopy(keyBytes, 0, encoded, b.length, SIZE_INT);
            return encoded;
        }

        return src;
    }

    /**
     * Reads the trailing key version, then returns a deobfuscated copy without it
     * if the version matches.
     * @param src value bytes
     * @param key obfuscation key bytes
     * @param keyVersion key version
     * @return deobfuscated value bytes
     */
    public static byte[] unfrob(byte[] src, byte[] key, int keyVersion) {
        // Input of four bytes or fewer cannot hold both a trailer and data, so it is returned
        // unchanged, as is any input whose trailing version does not match.
        if (key.length > 0 && src.length > SIZE_INT) {
            ByteBuffer bb = ByteBuffer.wrap(src);
            // The version is read big-endian from the last four bytes, matching what frob appended
            // with ByteBuffer's default order.
            final int embeddedKey = bb.getInt(src.length - SIZE_INT);
            final byte[] trimmed = new byte[src.length - SIZE_INT];
            System.arraycopy(src, 0, trimmed, 0, src.length - SIZE_INT);
            if (embeddedKey == keyVersion) {
                // XOR with the same repeating key undoes frob; the trimmed copy is modified, never
                // the caller's array.
                return frobInternal(trimmed, key);
            }
        }

        return src;
    }

    /**
     * Returns the boot time of the device.
     * @return boot time in epoch seconds
     */
    public static double getBootTime() {
        // The division is by a long, so the fraction is dropped before widening to double, and the
        // result is whole seconds even though getDeviceInfo formats it with three decimals.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L;
    }

    /**
     * Get current battery level of the host device.
     * @param context the activity context
     * @return battery level as a double of: 0 <= level <= 1, or -1 if unknown
     */
    public static double getBatteryLevel(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // A scale of 0 passes this check and would divide to infinity or NaN rather than give
            // -1.
            if (level >= 0 && scale >= 0) {
                return (double) level / scale;
            }
        }

        return -1;
    }

    /**
     * Returns a hashed reference of the device name.
     * @param context the activity context
     * @return a hashed reference
     */
    public static String getHashedDeviceName(Context context) {
        // The raw ANDROID_ID is never returned; only this digest leaves the method.
        String ref = SHA256(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (ref != null && ref.length() != 0) {
            // The 64-character SHA-256 hex digest is cut to its first 63 characters. A null
            // ANDROID_ID makes SHA256 return null, which is passed through.
            ref = ref.substring(0, ref.length() - 1);
        }
        return ref;
    }

    /**
     * Returns a string identifying the application version.
     * @param context the activity context
     * @return a string identifying the application version
     */
    public static String getApplicationVersion(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            return (info.versionName != null) ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Could not retrieve application version: " + e);
            return null;
        }
    }

    /**
     * Returns a string identifying the application package
     * @param context the activity context
     * @return a string identifying the application package
     */
    public static String getApplicationIdentifier(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns model info about the device.
     * @return model info of the device
     */
    public static String getModelInfo() {
        return Build.MODEL;
    }

    /**
     * Returns a string identifying the device
     * @param context the activity context
     * @return a string identifying the device
     */
    public static JSONObject getDeviceInfo(Context context) {
        final TimeZone tz = TimeZone.getDefault();
        return new JSONObject()
                .put("platform", "android")
                .put("device_name", getHashedDeviceName(context))
                .put("timezone", tz.getID())
                .put("timezone_offset", TimeUnit.SECONDS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS))
                .put("boot_time", String.format(Locale.US, "%.3f", getBootTime()))
                .put("system_name", "android")
                .put("system_version", Build.VERSION.RELEASE)
                .put("model", Build.MANUFACTURER)
                .put("model_info", getModelInfo())
                .put("locale", context.getResources().getConfiguration().locale)
                .put("android_id", "android_id");
    }

    /**
     * Returns a JSON string identifying the app
     * @param context the activity context
     * @return a string identifying the app
     */
    public static JSONObject getAppInfo(Context context) {
        final JSONObject appInfo = new JSONObject()
                .put("application_identifier", getApplicationIdentifier(context))
                .put("application_version", getApplicationVersion(context))
                .put("ringer_mode", getRingerMode(context));

        final Boolean notificationsEnabled = areNotificationsEnabled(context);
        if (notificationsEnabled != null) {
            appInfo.put("notifications_enabled", notificationsEnabled ? 1 : 0);
        }
        final Boolean notificationsBlocked = areNotificationsBlocked(context);
        if (notificationsBlocked != null) {
            // The key "notifications" is 1 when not blocked and 0 when blocked, the reverse sense
            // of its name's helper.
            appInfo.put("notifications", notificationsBlocked ? 0 : 1);
        }
        return appInfo;
    }

    /**
     * Returns true if the device has airplane mode enabled, false if not.
     * @param context the activity context
     * @return whether airplane mode is enabled
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Get the ringer mode.
     * @param context the context
     * @return ringer mode
     */
    private static int getRingerMode(Context context) {
        AudioManager audiomanage = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audiomanage.getRingerMode();
    }

    /**
     * Returns true if the device is in silent mode, or false if it is not.
     * @param context the activity context
     * @return whether the device is in silent (true) or another ringer mode (false)
     */
    public static boolean isSilent(Context context) {
        return getRingerMode(context) == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Retrieves the application name
     * @param context the activity context
     * @return a String of the current visible application name
     */
    public static String getAppLabel(Context context) {
        return context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * Retrieves the application icon resource ID
     * @param context the activity context
     * @return the application icon's identifier
     */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Returns a {@link android.content.Intent} for the specified package, used to launch the app.
     * @param context the activity context
     * @return the intent
     */
    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Checks if the necessary permission is enabled by the user
     * @param context the activity context
     * @param key the permission to check
     * @return true if allowed, false if not
     */
    public static boolean hasPermission(Context context, String key) {
        return null != key && context.checkCallingOrSelfPermission(key) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if this device has a system feature
     * @param context the activity context
     * @param key feature key
     * @return whether the device/app can access this feature
     */
    public static boolean hasFeature(Context context, String key) {
        return null != key && context.getPackageManager().hasSystemFeature(key);
    }

    /**
     * Checks if push notifications are enabled or not on the device
     * @param context the activity context
     * @return if push notifications are enabled, or null if unknown
     */
    @SuppressLint("InlinedApi")
    public static Boolean areNotificationsEnabled(Context context) {
        // The app-op check requires API 18 or above; on older systems the state is reported as
        // unknown rather than guessed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }
        final AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (mgr == null) {
            Logger.w(TAG, "Unable to detect if notifications are enabled/disabled, mgr");
            return null;
        }

        // Hidden API: op 11 is the post-notification app op
        Integer ops;
        try {
            // Reached by reflection, so any failure, including a missing or inaccessible method,
            // is treated as unknown rather than as disabled.
            final Method m = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
            m.setAccessible(true);
            ops = (Integer) m.invoke(mgr, 11, android.os.Process.myUid(), context.getPackageName());
        } catch (Exception e) {
            Logger.w(TAG, "Unable to detect if notifications are enabled/disabled, ops");
            return null;
        }

        if (ops == null) {
            Logger.w(TAG, "Unable to detect if notifications are enabled/disabled, ops");
            return null;
        }
        // Only MODE_ALLOWED counts as enabled; ignored, errored and default modes all read as
        // false.
        return ops == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Checks if push notifications are enabled or not on the device
     * @param context the activity context
     * @return inverse of if push notifications are enabled
     */
    public static Boolean areNotificationsBlocked(Context context) {
        // Silent ringer mode counts as blocked before the app-op check is made, so true is
        // returned even when the app op allows notifications.
        if (isSilent(context)) {
            return true;
        }
        Boolean notificationsBlocked = areNotificationsEnabled(context);
        if (notificationsBlocked == null) {
            return null;
        }
        return !notificationsBlocked;
    }

    /**
     * Converts miles to meters
     * @param miles miles
     * @return meters
     */
    public static double milesToMeters(double miles) {
        return miles * 1609.34;
    }

    /**
     * Converts meters to miles
     * @param meters meters
     * @return miles
     */
    public static double metersToMiles(double meters) {
        return meters / 1609.34;
    }

    public static boolean isDebug() {
        return false;
    }

    public static Boolean getBooleanFromMap(final Map<String, Object> map, final String key, final Boolean defaultValue) {
        // A missing key gives null, which getBoolean turns into the default.
        return getBoolean(map.get(key), defaultValue);
    }

    public static String getStringFromMap(final Map<String, Object> map, final String key, final String defaultValue) {
        final Object val = map.get(key);
        return (val != null && val instanceof String) ? (String)val : defaultValue;
    }

    public static Integer getIntegerFromMap(final Map<String, Object> map, final String key, final Integer defaultValue) {
        final Object val = map.get(key);
        // Only a boxed Integer qualifies; a Long or Double under the key returns the default.
        return (val != null && val instanceof Integer) ? (Integer)val : defaultValue;
    }

    public static Double getDoubleFromMap(final Map<String, Object> map, final String key, final Double defaultValue) {
        final Object val = map.get(key);
        return (val != null && val instanceof Double) ? (Double)val : defaultValue;
    }

    /**
     * Returns a JSON object turned into a URL query string, like 'key1=value1&key2=value2'.
     * @param jsonObj JSON object to encode
     * @return query string
     */
    public static String stringWithQueryParams(JSONObject jsonObj) {
        if (jsonObj == null) {
            return "";
        }
        final Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
            // Keys and values are percent-encoded by Uri.Builder; a null entry value would throw
            // here.
            builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
        }
        final String s = builder.build().toString();
        // The built Uri has the form "?a=1&b=2"; dropping the first character leaves "a=1&b=2".
        // With an empty object the result is the empty string.
        return s.isEmpty() ? "" : s.substring(1);
    }

    public static String stringByTrimmingLeadingZeros(String str) {
        if (str != null) {
            for (int i = 0; i < str.length(); ++i) {
                if (str.charAt(i) != '0') {
                    return str.substring(i);
                }
            }
            return "0";
        }
        return null;
    }

    /**
     * Appends the double repr of a double to a StringBuilder, limited to 3 decimals
     * @param sb StringBuilder
     * @param d double
     */
    public static void appendFormatDouble(StringBuilder sb, double d) {
        // The sign is written separately so that values between -1 and 0 keep their minus sign,
        // which the integer part alone would lose.
        if (d < 0) {
            sb.append('-');
            d = -d;
        }
        // The value is scaled by 1000 and truncated, not rounded, so digits past the third decimal
        // are dropped. Example: 2.0456 gives intPart 2045, printed as "2.045".
        final long intPart = (long) (d * 1000);
        final int decPart = (int) (intPart % 1000);
        sb.append(intPart / 1000);
        sb.append('.');
        // Pads the fractional part to three digits. Example: decPart 5 becomes "005", so 1.005 is
        // not printed as "1.5".
        if (decPart < 100) {
            sb.append('0');
        }
        if (decPart < 10) {
            sb.append('0');
        }
        sb.append(decPart);
    }

    public static String formatDouble(double d) {
        final StringBuilder sb = new StringBuilder();
        appendFormatDouble(sb, d);
        return sb.toString();
    }

    /**
     * Returns an Android colour given an iOS colour name string.
     * @param name name of an iOS colour
     * @param alpha colour alpha, 1.0 keeps the colour's own alpha
     * @return Android colour
     */
    public static int colorFromName(final String name, final float alpha) {
        final int color = getIntegerFromMap(colors, name, 0x00000000);
        // Alpha 1.0 keeps the colour's own alpha, so "clear" stays fully transparent; any other
        // alpha replaces the top byte, capped at 255. Example: alpha 0.5 gives 127, so red becomes
        // 0x7FFF0000. Unknown names fall back to 0, which is transparent black.
        return (alpha == 1.0f) ? color : ((Math.min(255, (int) (255f * alpha)) << 24) | (color & 0xFFFFFF));
    }

    /**
     * Returns an Android colour given a #colour hex string.
     * @param hex #colour hex string
     * @param alpha colour alpha, 1.0 keeps the colour's own alpha
     * @return Android colour
     */
    public static int colorFromHex(final String hex, final float alpha) {
        try {
            final int color = android.graphics.Color.parseColor(hex);
            return (alpha == 1.0f) ? color : ((Math.min(255, (int) (255f * alpha)) << 24) | (color & 0xFFFFFF));
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Returns a colour given an Android colour string, an iOS colour name or a #hex.
     * @param str any known appropriate colour string
     * @return Android colour
     */
    public static int colorFromString(final String str) {
        if (str != null && str.length() > 0) {
            try {
                return android.graphics.Color.parseColor(str);
            } catch (IllegalArgumentException e) {
                // Format #rgb/#ahrgb/iOS, or value
                final String[] cc = str.split(";");
                // str is non-empty here, so cc[0] holds at least one character unless str begins
                // with ';'.
                final char c0 = cc[0].charAt(0);
                if (!Character.isDigit(c0)) {
                    return (c0 == '#') ? colorFromHex(cc[0], cc.length > 1 ? Float.parseFloat(cc[1]) : 1.0f) : colorFromName(cc[0], cc.length > 1 ? Float.parseFloat(cc[1]) : 1.0f); //NON-NLS
                } else {
                    // Numeric input with fewer than three components falls through to transparent.
                    if (cc.length >= 3) {
                        return android.graphics.Color.argb(cc.length > 3 ? Integer.parseInt(cc[3]) : 255, Integer.parseInt(cc[0]), Integer.parseInt(cc[1]), Integer.parseInt(cc[2]));
                    }
                }
            }
        }
        return android.graphics.Color.TRANSPARENT;
    }

    /**
     * Get an actual Boolean from the supplied Boolean, Number or String.
     * @param object Boolean, Number, string representation, object, or null
     * @param def default Boolean value
     * @return converted boolean value
     */
    public static Boolean getBoolean(final Object object, final Boolean def) {
        Boolean value = def; // String, bool, number, or nil

        if (object != null) {
            if (object instanceof Number) {
                // Fractional numbers are truncated by longValue, so 0.5 reads as false.
                value = (((Number) object).longValue() == 0) ? Boolean.FALSE : Boolean.TRUE;
            } else if (object instanceof Boolean) {
                value = (Boolean) object;
            } else if (object instanceof String) {
                final String s = ((String) object).toLowerCase(Locale.US);
                // Any string starting with "t" or "y", or exactly "1", is true; every other
                // string, including the empty one, is false rather than the default.
                value = s.startsWith("t") || s.startsWith("y") || s.equals("1"); //NON-NLS
            }
        }

        return value;
    }

    /**
     * Turns "ABCD" string into 0xABCD UUID
     * @param str string to make UUID from
     * @return UUID
     */
    public static UUID UUIDfromShortString(String str) {
        // Expands a 16-bit short form into the Bluetooth base UUID. Example: "180D" becomes
        // 0000180D-0000-1000-8000-00805F9B34FB.
        return UUID.fromString("0000" + str + "-0000-1000-8000-00805F9B34FB"); //NON-NLS
    }

    /**
     * Turns 0xABCD UUID into "ABCD" string
     * @param uuid UUID to turn into a short string
     * @return short string
     */
    public static String UUIDtoShortString(UUID uuid) {
        final String uuidStr = uuid.toString();
        // Characters 4 to 7 of the canonical string hold the 16-bit short value; UUID.toString
        // gives lowercase hex.
        return uuidStr.substring(4, 8);
    }

    /**
     * Turns 0xABCD UUID into 0xABCD short int
     * @param uuid UUID to turn into a short int
     * @return short int
     */
    public static int UUIDtoShortInt(UUID uuid) {
        return Integer.parseInt(UUIDtoShortString(uuid), 16);
    }

    /**
     * Traverses a stack trace to check if called from Application's onCreate().
     *
     * @param stackTraceElements stack trace elements
     * @return if called from Application's onCreate().
     */
    public static boolean calledFromApplicationOnCreate(StackTraceElement[] stackTraceElements) {
        boolean retVal = false;

        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if ("onCreate".equals(stackTraceElement.getMethodName())) { //NON-NLS; Application.onCreate()
                try {
                    Class<?> clazz = Class.forName(stackTraceElement.getClassName());
                    // Only a method named onCreate on a class that extends Application matches;
                    // classes that cannot be loaded are skipped.
                    if (clazz != null && Application.class.isAssignableFrom(clazz)) {
                        retVal = true;
                        break;
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // Ignore, not called from Application's onCreate()
                }
            }
        }

        if (!retVal) {
            Logger.e(TAG, "start() must be called from Application's onCreate()");
        }

        return retVal;
    }
}

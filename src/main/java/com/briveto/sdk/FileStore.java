/*
 * Keeps named blobs as files in one directory under the app's private files directory, with each
 * key used as a file name. JSON objects and arrays are turned into their string bytes and go
 * through the byte-array store and load paths. When the crypted flag is set, bytes pass through
 * Util.frob with the instance key and a fixed sign before writing and through Util.unfrob after
 * reading, so a key must be loaded with the same flag it was stored with. I/O failures are logged
 * and swallowed rather than thrown.
 */
package com.briveto.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;

/** Simple file store to keep non-shared files */
public class FileStore {
    private static final String TAG = FileStore.class.getSimpleName();

    /**
     * Passed with mKey to both Util.frob and Util.unfrob, so stores and loads of the same key use
     * the same value.
     */
    private static final int sSign = 0x31415927;

    private File mFile;
    private byte[] mKey;

    /**
     * dir is resolved relative to Context.getFilesDir(); a failure to create it is only logged,
     * and later writes then fail and log per key.
     */
    public FileStore(String dir, byte[] key, Context context) {
        File p = context.getFilesDir();
        mKey = key;
        mFile = new File(p, dir);
        if (!mFile.exists() && !mFile.mkdirs()) {
            Logger.e(TAG, "Could not create file store");
        }
    }

    public void storeObject(String key, JSONObject jsonObject, boolean crypted) {
        if (key == null) {
            throw new NullPointerException("Key is required");
        }

        if (jsonObject == null) {
            throw new NullPointerException("jsonObject is required");
        }

        // getBytes uses the platform default charset, and the load path decodes with new String
        // using the same default, so the pair round-trips.
        storeObject(key, jsonObject.toString().getBytes(), crypted);
    }

    public void storeObject(String key, JSONArray jsonArray, boolean crypted) {
        if (key == null) {
            throw new NullPointerException("Key is required");
        }

        if (jsonArray == null) {
            throw new NullPointerException("jsonArray is required");
        }

        storeObject(key, jsonArray.toString().getBytes(), crypted);
    }

    public void storeObject(String key, byte[] b, boolean crypted) {
        if (crypted) {
            b = Util.frob(b, mKey, sSign);
        }

        FileOutputStream fos = null;
        try {
            // Opening without append mode replaces any earlier content for this key.
            fos = new FileOutputStream(getFile(key));
            fos.write(b);
            fos.flush();
        } catch(Exception e) { // FileNotFoundException | IOException
            Logger.w(TAG, "Could not store %s", key);
        } finally {
            Util.closeSilently(fos);
        }
    }

    public JSONObject loadJSONObject(String key, boolean crypted) {
        if (key == null) return null;

        // A key never stored reads as zero bytes, because getFile creates an empty file, and the
        // empty string becomes a new empty JSONObject; only content that fails to parse yields
        // null.
        String sJSONObject = new String(loadByteArray(key, crypted));
        JSONObject obj = null;
        try {
            obj = (TextUtils.isEmpty(sJSONObject)) ? new JSONObject() : JSONObject.fromString(sJSONObject);
        }
        catch (JSONException e) {
            Logger.w(TAG, "Could not load JSONObject %s", key);
            obj = null;
        }

        return obj;
    }

    public JSONArray loadJSONArray(String key, boolean crypted) {
        if (key == null) return null;

        String sJSONArray = new String(loadByteArray(key, crypted));
        JSONArray arr = null;
        try {
            // Same rule as for objects: absent or empty content gives an empty array, unparsable
            // content gives null.
            arr = (TextUtils.isEmpty(sJSONArray)) ? new JSONArray() : JSONArray.fromString(sJSONArray);
        }
        catch (JSONException e) {
            Logger.w(TAG, "Could not load JSONArray %s", key);
            arr = null;
        }

        return arr;
    }

    public byte[] loadByteArray(String key, boolean crypted) {
        if (key == null) return null;

        File f = getFile(key);

        // The buffer is sized from the file's current length, so an empty or just-created file
        // gives a zero-length array.
        byte[] b = new byte[(int)f.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            fis.read(b);
        } catch (Exception e) { // FileNotFoundException | IOException
            Logger.w(TAG, "Could not load byte array %s", key);
        } finally {
            Util.closeSilently(fis);
        }

        // Unscrambling happens after the raw read, matching storeObject, which scrambles before
        // writing.
        return crypted ? Util.unfrob(b, mKey, sSign) : b;
    }

    public List<String> objectsWithKeyPrefix(String prefix, boolean returnSorted) {
        // Keys are file names in the store directory, so a prefix scan lists the stored keys that
        // share it.
        return Util.contentsOfDirectory(mFile, prefix, returnSorted);
    }

    public boolean remove(String key) {
        File f = getFile(key);
        return f != null && Util.remove(f);
    }

    public void remove(List<String> keys) {
        remove(keys.toArray(new String[keys.size()]));
    }

    /**
     * Per-key results are discarded, so callers cannot tell which removals succeeded.
     */
    public void remove(String... keys) {
        for (String k : keys) {
            remove(k);
        }
    }

    /**
     * A lookup creates an empty file for an unknown key, so readers get empty content instead of a
     * missing-file error.
     */
    private File getFile(String key) {
        File f = new File(mFile, key);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) { // IOException
                Logger.e(TAG, "Could not get file %s", key);
            }
        }

        return f;
    }
}

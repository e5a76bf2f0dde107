/*
 * Reads and writes whole small files by name in the app's private files directory, either as UTF-8
 * text or as a JSON object; failures return false or null instead of throwing.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small files in the app's private files directory.
 */
abstract class FileStore {

    static boolean save(Context context, String name, String content) {
        // The file is opened without append, so each save replaces the whole file.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("Navilium", "FileStore: cannot write " + name, e);
            return false;
        }
    }

    static boolean save(Context context, String name, JSONObject content) {
        return save(context, name, content.toString());
    }

    static String load(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        if (!f.exists()) return null;
        // The buffer is sized from the file length. read may return fewer bytes than asked, so the
        // loop goes on until the buffer is full or the stream ends, and only the n bytes read are
        // decoded.
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // To callers, a read error looks the same as a missing file.
            return null;
        }
    }

    /**
     * null when the file is missing or holds no JSON object.
     */
    static JSONObject loadJSON(Context context, String name) {
        String s = load(context, name);
        if (s == null) return null;
        try { return new JSONObject(s); }
        catch (JSONException e) { return null; }
    }
}

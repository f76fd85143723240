/*
 * Reads and writes whole text files in a given charset, and stores a list in a file as one
 * serialized ArrayList. Every stream is closed through closeQuietly in a finally block, so an
 * error while closing never replaces the result or the first exception. The text methods pass
 * IOException to the caller. saveList and loadList print their failures instead, and loadList
 * reports one by returning null.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.net.HttpApiClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static String readFile(String path, String charsetName) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            // The bytes come from HttpApiClient.readAll and are decoded with charsetName; an
            // unknown charset name throws UnsupportedEncodingException, which is an IOException.
            return new String(HttpApiClient.readAll(in), charsetName);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Creates the parent folders when missing and replaces the file's content.
     */
    public static void writeFile(String path, String text, String charsetName) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The result of mkdirs is ignored; when the folders cannot be made, the
            // FileOutputStream below throws FileNotFoundException instead.
            file.getParentFile().mkdirs();
        }
        // Opening without append truncates an existing file, so the old content is gone even if
        // the write then fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(charsetName));
        } finally {
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                // Any Throwable from close is swallowed, Errors included.
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Serializes the list's items to the file; a null list removes the file. Errors are printed.
     */
    public static void saveList(List<?> list, String path) {
        if (list == null) {
            // The result of delete is ignored, so a file that is already missing is not an error.
            new File(path).delete();
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(path));
            // Copying makes the stored object an ArrayList whatever List type came in; items that
            // are not Serializable make writeObject throw, which is only printed.
            out.writeObject(new ArrayList<>(list));
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The list saved by saveList, or null when the file is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> loadList(String path) {
        // A missing file returns null without printing anything, unlike a read failure.
        if (!new File(path).exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            // The cast is unchecked, so items of another type surface only as a ClassCastException
            // where the caller uses them.
            return (List<T>) in.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }
}

/*
 * Stores each named text as one UTF-8 file in the app's internal files folder. save writes a file,
 * load reads it back whole and remove deletes it; deleteFiles empties whatever folder it is given.
 */
package com.ralnovio.reversiworld.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps text, such as the last game list, in files of the app's internal storage.
 */
public class LocalStore {

    public void save(Context context, String name, String data, boolean append) {
        // MODE_PRIVATE replaces the file's content, while MODE_APPEND adds to its end, so the next
        // load returns the old and new text together.
        try (FileOutputStream out = context.openFileOutput(name, append ? Context.MODE_APPEND : Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Nothing is kept; the next load finds no data.
        }
    }

    // The stored text, or null when there is none.
    public String load(Context context, String name) {
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads the whole file into memory at once.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void remove(Context context, String name) {
        context.deleteFile(name);
    }

    public void deleteFile(Context context, String name) {
        remove(context, name);
    }

    // Deletes everything inside the folder, which itself stays.
    public void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders are emptied first, because File.delete removes only an empty folder.
                deleteFiles(file);
            }
            file.delete();
        }
    }
}

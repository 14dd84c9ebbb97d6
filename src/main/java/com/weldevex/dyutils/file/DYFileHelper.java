package com.weldevex.dyutils.file;

import com.weldevex.dyutils.str.DYStrUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DYFileHelper {

    /**
     * Creates the file, and any missing parent folders, if it does not exist yet.
     */
    public static boolean createEmptyFile(String filePath) throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file.createNewFile();
    }

    /**
     * The size in whole KB; 0 for a missing file.
     */
    public static long getSizeInKB(File file) {
        return file.length() / 1024;
    }

    /**
     * Deletes the file. A null or missing file returns false.
     */
    public static boolean removeFile(File file) {
        return file != null && file.delete();
    }

    /**
     * The names of the files in the folder; empty for an empty or missing folder.
     */
    public static ArrayList<String> getFolderContent(File folder) {
        ArrayList<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    public static String appendPath(String path, String fileName) {
        return DYStrUtils.buildPath(path, fileName);
    }
}

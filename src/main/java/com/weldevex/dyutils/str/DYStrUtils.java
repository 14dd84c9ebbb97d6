package com.weldevex.dyutils.str;

public class DYStrUtils {

    /**
     * Concatenates the objects in order; a null object is written as "null".
     */
    public static String buildStr(Object... objs) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objs) {
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Joins a folder and a name with one "/". Returns null when either part is null.
     */
    public static String buildPath(String dir, String name) {
        if (dir == null || name == null) {
            return null;
        }
        if (dir.endsWith("/")) {
            return dir + name;
        }
        return dir + "/" + name;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getLineSeparator() {
        return System.lineSeparator();
    }
}

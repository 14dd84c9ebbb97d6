package com.weldevex.dyutils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DYTime {

    /**
     * The local time as "yyyy-MM-dd HH:mm:ss.SSS", e.g. "2024-05-01 13:45:07.120".
     */
    public static String getCurrentDateAndTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * The local time as "HH:mm:ss dd/MM/yyyy", e.g. "13:45:07 01/05/2024".
     */
    public static String getCurrentTimeAndDate() {
        return new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.US).format(new Date());
    }
}

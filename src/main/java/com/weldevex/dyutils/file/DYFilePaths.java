package com.weldevex.dyutils.file;

import android.content.Context;

import com.weldevex.engine.DYEngine;

import java.io.File;

/**
 * The SDK's files, all in the folder "DY" under the app's internal files dir.
 */
public class DYFilePaths {

    private static final String DY_FOLDER = "DY";
    private static final String LOG_FILE = "DYLog.txt";
    private static final String PREVIOUS_LOG_FILE = "DYLogPrevious.txt";
    private static final String SETTINGS_BACKUP_FILE = "DYSettings.bak";
    private static final String STATE_BACKUP_FILE = "DYState.bak";
    private static final String USER_DATA_BACKUP_FILE = "DYUserData.bak";
    private static final String STATISTICS_BACKUP_FILE = "DYStatistics.bak";
    private static final String SCRIPTS_FOLDER = "scripts";
    private static final String DATA_FOLDER = "data";

    private static File getDYFolder() {
        Context context = DYEngine.getContext();
        File folder = new File(context.getFilesDir(), DY_FOLDER);
        folder.mkdirs();
        return folder;
    }

    private static File getSubFolder(String name) {
        File folder = new File(getDYFolder(), name);
        folder.mkdirs();
        return folder;
    }

    /**
     * Never null and never throws, since the logger writes here even before the SDK has a
     * context: until then the log goes to the temp dir.
     */
    public static File getLogFilePath() {
        File folder;
        try {
            folder = getDYFolder();
        } catch (Throwable t) {
            folder = new File(System.getProperty("java.io.tmpdir"));
        }
        return new File(folder, LOG_FILE);
    }

    /**
     * The current log becomes the previous one (replacing it), so logging starts a new file.
     */
    public static void switchLogFile() {
        File logFile = getLogFilePath();
        File previousLogFile = new File(logFile.getParentFile(), PREVIOUS_LOG_FILE);
        previousLogFile.delete();
        logFile.renameTo(previousLogFile);
    }

    /**
     * The previous log followed by the current one; missing files are skipped.
     */
    public static String getLogFileContent() {
        File logFile = getLogFilePath();
        File[] files = {new File(logFile.getParentFile(), PREVIOUS_LOG_FILE), logFile};
        StringBuilder content = new StringBuilder();
        for (File file : files) {
            if (file.isFile()) {
                try {
                    content.append(DYFileReader.getStringFromFile(file));
                } catch (Exception ignored) {
                }
            }
        }
        return content.toString();
    }

    public static File getBackupSettingsFilePath() {
        return new File(getDYFolder(), SETTINGS_BACKUP_FILE);
    }

    public static File getBackupStateFilePath() {
        return new File(getDYFolder(), STATE_BACKUP_FILE);
    }

    public static File getBackupUserDataFilePath() {
        return new File(getDYFolder(), USER_DATA_BACKUP_FILE);
    }

    public static File getBackupStatisticsFilePath() {
        return new File(getDYFolder(), STATISTICS_BACKUP_FILE);
    }

    public static File getScriptsFolder() {
        return getSubFolder(SCRIPTS_FOLDER);
    }

    public static File getDataFolder() {
        return getSubFolder(DATA_FOLDER);
    }

    /**
     * Deletes the section's backups and the downloaded scripts and data; the settings, which hold
     * the hosts, and the log files stay. True when every file that existed was deleted.
     */
    public static boolean resetDYFiles() {
        boolean success = true;
        File[] backups = {getBackupStateFilePath(), getBackupUserDataFilePath(), getBackupStatisticsFilePath()};
        for (File backup : backups) {
            if (backup.exists()) {
                success &= backup.delete();
            }
        }
        File[] folders = {getScriptsFolder(), getDataFolder()};
        for (File folder : folders) {
            for (String name : DYFileHelper.getFolderContent(folder)) {
                success &= new File(folder, name).delete();
            }
        }
        return success;
    }
}

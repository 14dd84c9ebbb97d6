/*
 * Static helpers that write to the filesystem and report the outcome as a boolean instead of
 * throwing. Text can be appended as a newline-terminated line or can replace a whole file, and a
 * Serializable object can be written with Java object serialization. Overloads that take a path,
 * or a directory plus file name, reduce it to a single path or File and delegate to the overload
 * that does the work. Streams are closed in finally blocks with close errors ignored, so the
 * returned flag depends on the write steps inside the try.
 */
package com.weldevex.dyutils.file;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DYFileWriter {


    /**
     * adds a line of data to the end of the file
     */
    public static boolean appendToEOF(String filePath, String str) {
        // A null path yields false before any file is touched; a null str is not checked here, and
        // Writer.append writes it as the text null.
        if (filePath == null) {
            return false;
        }
        FileWriter writer = null;
        boolean success = false;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                DYFileHelper.createEmptyFile(filePath);
            }
            // The true flag opens in append mode, so existing content is kept. Each call adds str
            // plus one newline: appending "a" and then "b" to an empty file leaves "a\nb\n".
            writer = new FileWriter(file, true);
            writer.append(str);
            writer.append("\n");
            writer.flush();
            // success is set only after flush returns, so an IOException from opening, appending
            // or flushing leaves it false.
            success = true;
        } catch (IOException ex) {

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }
        return success;
    }

    /**
     * The directory and file name are combined by DYStrUtils.buildPath, and the result goes
     * through the single-path overload, including its null check.
     */
    public static boolean appendToEOF(String path, String fileName, String str) {
        String fullFilePath = DYStrUtils.buildPath(path, fileName);
        return appendToEOF(fullFilePath, str);
    }

    public static boolean serializeToFile(Serializable obj, File file) {
        ObjectOutputStream objOut = null;
        FileOutputStream fileOutputStream = null;
        boolean success = false;
        try {
            // Returning from inside the try still runs the finally block, but both streams are
            // null at that point, so nothing is closed.
            if (file == null) {
                return false;
            }

            // FileOutputStream truncates an existing file, so each call replaces earlier content
            // with exactly one serialized object.
            fileOutputStream = new FileOutputStream(file);
            objOut = new ObjectOutputStream(fileOutputStream);
            objOut.writeObject(obj);
            DYLogger.d("File saved to: ", file);

            success = true;
        } catch (Exception e) {
            DYLogger.w("error while saving file: ", file, ", Exception: ", e);
            DYLogger.sendErrorLogMsg(e, "Failed to serializeToFile");
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                    if (objOut != null) {
                        objOut.close();
                    }
                }
            } catch (Throwable th) {
            }
        }
        return success;
    }

    /**
     * The path is wrapped in a File after the null check, and the File overload does the rest.
     */
    public static boolean serializeToFile(Serializable obj, String filePath) {
        if (filePath == null) {
            return false;
        }
        return serializeToFile(obj, new File(filePath));
    }

    /**
     * Writes string to file.
     * This function overwrites the file if it exists.
     */
    public static boolean writeToFile(String text, File file) {
        // Null text or a null file returns false without creating or truncating anything.
        if (text == null || file == null) {
            return false;
        }
        FileWriter fileWriter = null;
        boolean success = false;
        try {
            // FileWriter without the append flag truncates the file, which is what makes this an
            // overwrite; characters are encoded in the platform default charset.
            fileWriter = new FileWriter(file);
            fileWriter.write(text);
            // Buffered characters are pushed to disk when close runs in the finally block.
            success = true;
        } catch (IOException e) {
            DYLogger.e(e, new StringBuilder("Failed to save file=").append(file.getAbsolutePath())
                    .append(", err=").append(e.getMessage()));
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }

    public static boolean writeToFile(String text, String filePath) {
        if (text == null || filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return writeToFile(text, file);
    }

}

/*
 * Captures logcat output into size-capped text files on external storage. The constructor adds a
 * line listener to the inherited reader thread. start opens the first file and launches the logcat
 * process, run feeds each line to the listeners, and the listener appends the line plus a newline
 * to the open stream. When the file reaches maxFileSize the roll index advances and a new file,
 * named with a fresh timestamp, opens in the same cached directory. Stream, file, roll index and
 * directory path are per-logger state behind the object's monitor, while the directory name is
 * static and shared.
 */
package app.logging;

import android.os.Environment;

import app.text.TextCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Text Logger provides a facility to log messages
 * to a file.
 *
 */
public class FileLogger extends LogcatThread {

    // region Defaults
    public static String appDirName = null;

    /**
     * Returns local time as year-month-day hour:minute:second:millis, so 14:05:09.007 formats as
     * 14:05:09:007; the month gets one added because Calendar counts months from zero. The result
     * contains a space and colons and is used in both directory and file names.
     */
    public static String timestamp() {
        Calendar cal = Calendar.getInstance();
        return String.format(
                "%04d-%02d-%02d %02d:%02d:%02d:%03d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND)
        );
    }

    /**
     * Affects only directory paths built after the call; a logger that has already cached its
     * dirPath keeps it.
     */
    synchronized public static void setAppDirName(String name) {
        appDirName = name;
    }
    // endregion

    public String prefix = timestamp();
    public String suffix = "";
    public String extension = "log";

    /**
     * Cached by getDirPath on first use, so every rolled file of one logger lands in the same
     * timestamped directory.
     */
    public String dirPath = null;
    /**
     * Zero selects the plain prefix+suffix name; any positive value selects the rolled name
     * carrying a timestamp.
     */
    public int rollIndex = 0;

    public File currentFile = null;
    public FileOutputStream stream = null;
    /**
     * Size in bytes at which rollIfNeeded switches files; zero or below turns rolling off.
     */
    public int maxFileSize = 131072;

    /**
     * Runs on the reader thread for each non-empty logcat line. Returning true keeps the read loop
     * going, and a failed write throws, which run catches and also treats as continue.
     */
    public LineListener lineListener = new LineListener() {
        @Override
        public boolean onLine(String line) throws IOException {
            byte[] data = TextCodec.toBytes(line);

            stream.write(data);
            stream.write(10);

            // Checked only after a whole line is written, so a file can end past maxFileSize by up
            // to the last line.
            rollIfNeeded();

            return true;
        }
    };

    public FileLogger() {
        super();

        buildFileName();
        dirPath = null;
        currentFile = null;

        stream = null;

        rollIndex = 0;

        maxFileSize = 128 * 1024;

        String threadName = FileLogger.class.getSimpleName();
        super.setName(threadName);
        // Must be added before start, because the inherited start returns without launching
        // anything when the list is empty.
        addListener(lineListener);
    }

    @Override
    public synchronized void start()
    {
        // Each start begins with the plain file name, and the thread and logcat process start only
        // if the file and its stream opened.
        resetRollIndex();
        if(openFile()) {
            super.start();
        }
    }

    @Override
    public synchronized void interrupt()
    {
        super.interrupt();
    }

    synchronized public String getPrefix() {
        return prefix;
    }

    synchronized public String getSuffix() {
        return suffix;
    }

    synchronized public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    synchronized public String getExtension() {
        return extension;
    }

    /**
     * With prefix P, suffix "" and extension log, index 0 gives P.log and any roll gives
     * P_r<timestamp>.log. The index value itself is not in the name; only the timestamp separates
     * rolled files.
     */
    synchronized public String buildFileName() {
        String fileName = null;

        // create a file with the rolled over timestamp
        if (rollIndex > 0) {
            fileName = String.format(
                    "%s%s_r%s.%s",
                    getPrefix(),
                    getSuffix(),
                    timestamp(),
                    getExtension()
            );
        }

        // make a file with the standard prefix+suffix
        else {
            fileName = String.format(
                    "%s%s.%s",
                    getPrefix(),
                    getSuffix(),
                    getExtension()
            );
        }

        return fileName;
    }

    /**
     * With appDirName set this gives <external
     * storage>/Android/data/<appDirName>/log/<timestamp>/, otherwise <external
     * storage>/log/<timestamp>/. Each call yields a new timestamp, which is why getDirPath caches
     * the result.
     */
    synchronized public String buildDirPath() {
        String dirPath = null;

        if (appDirName != null) {
            File dir = Environment.getExternalStorageDirectory();
            dirPath =
                    dir.getAbsolutePath() + "/Android/data/" + appDirName
                            + "/log/" + timestamp() + "/";
        }
        else {
            File dir = Environment.getExternalStorageDirectory();
            dirPath =
                    dir.getAbsolutePath() + "/log/" + timestamp() + "/";
        }

        return dirPath;
    }
    synchronized public String getDirPath() {
        String dirPath = this.dirPath;
        if (dirPath == null) {
            dirPath = this.dirPath = buildDirPath();
        }

        return dirPath;
    }

    synchronized public String getFullPath() {
        return getDirPath() + buildFileName();
    }

    /**
     * Closes any previous stream, creates the directory tree and file as needed, then opens the
     * file for appending, so reopening an existing name adds to it. Each stage runs only if the
     * earlier ones succeeded, and exceptions are printed and turn the result false.
     */
    synchronized public boolean openFile() {
        closeStream();

        boolean success = true;

        if(success) {
            String logDir = null;
            File dir = null;

            try {
                logDir = getDirPath();
                dir = new File(logDir);
                if (dir.isDirectory() == false) {
                    dir.mkdirs();
                }

                // mkdirs can fail without throwing, so success is judged by whether the directory
                // exists afterwards.
                success = dir != null && dir.exists();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }

        if(success) {
            try {
                currentFile = new File(getFullPath());
                if (currentFile == null) {
                    return false;
                }

                if (currentFile.isFile() == false || currentFile.exists() == false) {
                    currentFile.createNewFile();
                }

                success = currentFile != null && currentFile.isFile();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }

        if(success) {
            try {
                // The second argument opens in append mode rather than truncating.
                stream = new FileOutputStream(currentFile, true);
                success = (stream != null);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }

        return success;
    }

    /**
     * Flush and close are tried separately, so a flush error does not skip the close.
     */
    synchronized public void closeStream() {
        if(stream != null) {
            try {
                stream.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    synchronized public void nextRollIndex() {
        rollIndex++;
    }
    synchronized public void resetRollIndex() {
        rollIndex = 0;
    }

    synchronized public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * With the default limit 131072, a file of 131071 bytes is kept. At 131072 bytes or more the
     * index advances, and openFile closes this stream and opens a fresh timestamped file.
     */
    synchronized public void rollIfNeeded() {
        int maxFileSize = getMaxFileSize();
        boolean rollLogs = getMaxFileSize() > 0;

        if(!rollLogs) {
            return;
        }

        File currentFile = this.currentFile;

        if(currentFile == null) {
            return;
        }

        long fileSize = currentFile.length();

        if(maxFileSize > fileSize) {
            return;
        }

        nextRollIndex();
        openFile();
    }

    @Override
    public void run() {
        registerThread(this);

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            );
        }
        catch (Exception e) {
            // Reached when the reader cannot be built from the process output; the process is
            // destroyed and the log stream closed without reading anything.
            Process p = process;

            if(p != null) {
                try {
                    p.destroy();
                }
                catch(Exception e1) {
                    p = process = null;
                    e1.printStackTrace();
                }
            }

            registerThread(this);
            closeStream();
            unregisterThread(this);
            return;
        }

        boolean hasListeners = false;
        boolean messageListeners = false;

        for(;;) {
            String line = null;
            try {
                // A read error is handled like end of stream and ends the loop.
                line = reader.readLine();
            }
            catch (Exception e) {
                line = null;
                e.printStackTrace();
            }

            if(line == null) {
                break;
            }

            // Empty lines reach no listener; they only give the loop a chance to see an interrupt.
            if(line.length() > 0) {
                int listenerCount = listeners.size();

                messageListeners = false;

                // Listeners run in registration order. The first one returning false hides this
                // line from the rest and, through the check below, ends the loop.
                for(int l=0; l<listenerCount; l++) {
                    LineListener listener = listeners.get(l);
                    try {
                        messageListeners = listener.onLine(line);
                    }
                    catch (Exception e) {
                        // a failing listener does not stop the others
                        messageListeners = true;
                        e.printStackTrace();
                    }

                    if(messageListeners == false) {
                        break;
                    }
                }

                hasListeners = listenerCount > 0;

                if(hasListeners == false || messageListeners == false || isInterrupted()) {
                    break;
                }
            }
            else if(isInterrupted()) {
                break;
            }
        }

        if(process != null) {
            try {
                process.destroy();
            }
            catch(Exception e1) {
                process = null;
                e1.printStackTrace();
            }
        }

        try {
            reader.close();
            reader = null;
        }catch(Exception e1) {
            reader = null;
            e1.printStackTrace();
        }

        unregisterThread(this);

        // The thread is listed in activeThreads again while the file is closed, then removed.
        registerThread(this);
        closeStream();
        unregisterThread(this);
    }
}

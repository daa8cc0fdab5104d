package logging.android.logcat.core;

import app.logging.FileLogger;
import app.logging.LogcatThread;

/** The library's log to files: the folder (tag) and the level; commit starts it. */
public class LogConfig {

    private static String tag = "openapi";
    private static LogcatThread.Level level = LogcatThread.Level.Debug;

    public static void setTag(String name) {
        tag = name;
    }

    public static void setLevel(LogcatThread.Level value) {
        level = value;
    }

    public static void commit() {
        FileLogger.setAppDirName(tag);
        FileLogger logger = new FileLogger();
        logger.level = level;
        logger.start();
    }
}

/*
 * Runs logcat as a child process on a minimum-priority thread and hands its output lines to
 * registered listeners. start builds the logcat command from the configured level, launches the
 * process and starts the thread, but only when at least one listener exists. The class defines no
 * run of its own, so reading lines falls to a subclass such as FileLogger. A static list records
 * running threads, and a static helper clears logcat's buffer.
 */
package app.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class LogcatThread extends Thread {
    // region Events
    public interface LineListener {
        /**
         * Called once per non-empty line; returning false tells the reading loop to stop.
         */
        boolean onLine(String line) throws IOException;
    }
    // endregion

    // region Active Threads
    public static Vector<LogcatThread> activeThreads = new Vector<LogcatThread>();
    /**
     * Ignores null and threads already listed, so repeated registration keeps a single entry.
     */
    static synchronized public void registerThread(final LogcatThread thread) {
        if(thread == null) {
            return;
        }

        if(!activeThreads.contains(thread)) {
            activeThreads.add(thread);
        }
    }
    /**
     * The recursive call finds the thread no longer listed and returns at once.
     */
    static synchronized public void unregisterThread(final LogcatThread thread) {
        if(activeThreads.contains(thread)) {
            activeThreads.remove(thread);
            unregisterThread(thread);
        }
    }
    //endregion

    static {
        // Runtime Shutdown Hook
        Thread sigTermHandler = new Thread(){
            @Override
            public void run(){
                interrupt();
            }
        };

        // register it with jvm
        Runtime.getRuntime().addShutdownHook(sigTermHandler);
    }

    /**
     * getLevelLetter maps these to logcat's priority letters V, D, I, W, E, F and S.
     */
    public enum Level {
        Verbose, Debug, Info,
        Warning, Error, Fatal, Silent
    }

    public ArrayList<LineListener> listeners = new ArrayList<LineListener>();
    public Level level =Level.Debug;
    public Process process = null;

    public LogcatThread()
    {
        super();
        // Uses the runtime class name, so a subclass thread is named after the subclass.
        String threadName = this.getClass().getSimpleName();
        super.setName(threadName);
        super.setPriority(Thread.MIN_PRIORITY);
    }

    /** Starts the library's log afresh: what logcat holds from before is dropped. */
    static public void init() {
        clearLogcat();
    }

    /**
     * Runs logcat -c and destroys the process right away without waiting for it; true means only
     * that the process could be launched.
     */
    static public boolean clearLogcat() {
        boolean success = false;
        Process p = null;

        try {
            p = Runtime.getRuntime().exec(
                    new String[] {
                            "logcat",
                            "-c"
                    }
            );

            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(p != null) {
                try {
                    p.destroy();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    @Override
    public synchronized void start() {
        // Without listeners nothing would consume the output, so neither the process nor the
        // thread is started.
        if(listeners.size() <= 0) {
            return;
        }

        try {
            // logcat in threadtime format, every tag filtered at the configured level
            String[] cmd = new String[] {
                    "logcat",
                    "-v",
                    "threadtime",
                    "*:"+getLevelLetter()
            };

            // With the default Debug level the command is logcat -v threadtime *:D. The process is
            // stored before the thread starts so run can read its output.
            setProcess(Runtime.getRuntime().exec(cmd));

            super.start();
        }
        catch (Exception e) {
            // If exec or the thread start throws, any launched process is destroyed and the thread
            // stays unstarted.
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
        }

    }

    @Override
    public synchronized void interrupt() {
        // raise the priority while interrupting, then restore it

        int p = Thread.MIN_PRIORITY;

        // If reading the priority fails, the restore step falls back to MIN_PRIORITY, the value
        // the constructor sets.
        try {
            p = super.getPriority();
            super.setPriority(Thread.MAX_PRIORITY);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            super.interrupt();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            super.setPriority(p);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void addListener(LineListener listener)
    {
        if(listener == null) {
            return;
        }

        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Level.Error gives E, which makes logcat show only error and fatal messages.
     */
    public String getLevelLetter() {
        String levelLetter = "W";
        switch(this.level) {
            case Verbose: levelLetter = "V"; break;
            case Debug: levelLetter = "D"; break;
            case Info: levelLetter = "I"; break;
            case Warning: levelLetter = "W"; break;
            case Error: levelLetter = "E"; break;
            case Fatal: levelLetter = "F"; break;
            case Silent: levelLetter = "S"; break;
        }

        return levelLetter;
    }

    synchronized public void setProcess(Process process) {
        this.process = process;
    }
}

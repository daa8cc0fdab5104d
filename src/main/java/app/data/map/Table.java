package app.data.map;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaders of one screen or request, and the listeners that hear about their data.
 */
public class Table {

    public interface UrlListener {
        /** A real-time record of the named layout has arrived. */
        void url(String name);
    }

    public interface Notifier {
        /** The named layout's fields have been filled. */
        void signal(String name);
    }

    public interface ErrorListener {
        void onError(String code);
    }

    public interface StatusListener {
        void onStatus(String code);
    }

    public interface AckListener {
        void onAck(int seq);
    }

    public interface ResultListener {
        void report(String name, int seq);
    }

    public interface TimeoutListener {
        void onTimeout(int seq);
    }

    public List<DataMapLoader> handlers = new ArrayList<>();
    /** The real-time records whose registrations follow the requests (RecordSetHandler). */
    public List<JsonRecordLoader> records = new ArrayList<>();

    public UrlListener listener;
    public Notifier notifier;
    public ErrorListener errorListener;
    public StatusListener statusListener;
    public AckListener ackListener;
    public ResultListener resultListener;
    public TimeoutListener timeoutListener;
}

/*
 * Keeps every socket of the app in one shared map from session key to Connection, with a Reader
 * and a Writer thread per Connection. send and sendBatch append byte arrays to the Writer's queue.
 * The Writer thread polls that queue, writes each array to the socket in order, and sleeps 100 ms
 * when the queue is empty. The Reader thread blocks on the input stream and hands each chunk it
 * reads to the Connection's callback, cast to SocketSession, as STATUS_RECEIVE. End of stream and
 * read or write failures are reported to the same callback as STATUS_DISCONNECTED, and
 * closeSession stops both threads by clearing their flags and closing the streams and socket.
 */
package app.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>App는 N개의 소켓을 가질 수 있다.</p><br>
 * <p>SocketManager : App의 모든 Sockets 관리</p>
 * <p>Connection : 일반적인 Socket 정보, Writer, Reader, No Protocol(Message Passing 등이 일절 없다).)</p>
 * <p>Writer : 메시지 Enqueue 하고 순서대로 꺼내서 전송만 한다.</p>
 * <p>Reader : InputStream 읽어서 넘겨주면 그게 끝임</p>
 * <p>reader - Socket Stream 읽어서 리턴하는 역할만(Synchronous)</p>
 * <p>writer - 요청된 데이터 송신</p>
 */



public class SocketManager {
    /**
     * Per-key state filled in by ConnectTask: the socket, its two worker threads, and the callback
     * that receives status events.
     */
    public class Connection {
        public SocketManager.Callback callback = null;
        public Socket socket = null;
        public Writer writer = null;
        public Reader reader = null;
        /**
         * ConnectTask sets this to true after starting both threads; closeSession sets it back to
         * false.
         */
        public boolean connected = false;

        public String tag = "";

        public int status = 0;
    }

    /**
     * Sends queued byte arrays on its own thread. enqueue and enqueueAll run on other threads, so
     * the queue is only touched inside synchronized (queue). poll takes from the head, which gives
     * first-in, first-out order.
     */
    public class Writer implements Runnable {
        public DataOutputStream output = null;
        public Thread thread = null;
        public String name = Writer.class.getSimpleName();
        public String key;
        public ArrayList<byte[]> queue = new ArrayList<byte[]>();
        public boolean running = false;

        public Writer() {

        }

        public void start() {
            thread = new Thread(this);
            thread.setName(name);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        /**
         * Reports whether the writer thread exists, is alive and is not flagged interrupted. It
         * says nothing about the state of the socket itself.
         */
        public boolean isConnected() {

            if (thread == null) {
                return false;
            }

            if (true == thread.isInterrupted()) {
                return false;
            }

            if (thread.isAlive() == false) {
                return false;
            }

            return true;
        }

        /**
         * Returns null when the queue is empty. The size check and the removal share one lock, so
         * a concurrent clearQueue cannot empty the queue between them.
         */
        public byte[] poll() {
            try {
                synchronized (queue) {
                    if (queue.size() > 0) {
                        return queue.remove(0);
                    }
                }
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }

            return null;
        }

        public void enqueue(byte[] data) {
            // Data given before start or after the thread has stopped is dropped, yet send still
            // returns true.
            if (isConnected() == false) return;

            synchronized (queue) {
                queue.add(data);
            }
        }

        public void enqueueAll(ArrayList<byte[]> list) {
            if (isConnected() == false) return;

            synchronized (queue) {
                queue.addAll(list);
            }
        }

        /**
         * A null array is ignored. Any failure of the write, including a null output, is caught
         * here and reported as STATUS_DISCONNECTED. The run loop keeps going afterwards, because
         * running is not changed here.
         */
        public void write(byte[] data) throws IOException {
            if (data == null) return;

            try {
                output.write(data);

            } catch (Exception e) {
                e.printStackTrace();
                Connection session = SocketManager.this.sessions.get(key);
                if (session != null && session.callback != null) {
                    SocketSession socketSession = (SocketSession) session.callback;
                    socketSession.dispatch(SocketSession.STATUS_DISCONNECTED, new HashMap<String, Object>(), null, 0);
                }
            }
        }

        public void clearQueue() {
            synchronized (queue) {
                queue.clear();
            }
        }

        @Override
        public void run() {
            running = true;
            Thread current = Thread.currentThread();

            // The loop ends once closeSession clears running, or when this thread is no longer the
            // one recorded in thread, or when it is interrupted.
            while ((running) && (thread != null) &&
                    (current == thread) && (!current.isInterrupted())) {

                Connection session = SocketManager.this.sessions.get(key);

                try {
                    byte[] data = poll();
                    if (data != null) {
                        write(data);
                        // keep draining the queue without sleeping
                        continue;
                    }
                } catch (IOException e) {
                    if (session != null && session.callback != null) {
                        SocketSession socketSession = (SocketSession) session.callback;
                        socketSession.dispatch(SocketSession.STATUS_DISCONNECTED, new HashMap<String, Object>(), null, 0);
                    }
                    e.printStackTrace();

                } catch (Exception e) {
                    if (session != null && session.callback != null) {
                        SocketSession socketSession = (SocketSession) session.callback;
                        socketSession.dispatch(SocketSession.STATUS_DISCONNECTED, new HashMap<String, Object>(), null, 0);
                    }
                    e.printStackTrace();
                }

                try {
                    // The 100 ms pause happens only after an empty poll or an error. It limits how
                    // often an idle writer wakes, and sets how late newly queued data can go out.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // thread is cleared only if it still points to this thread, so a newer start is not
            // wiped. Anything still queued is then discarded.
            if (thread == current){
                thread = null;
            }
            clearQueue();

        }
    }


    /**
     * Reads the socket on its own thread and passes each chunk to the Connection's callback. The
     * 10 KB buffer is reused on every read, so the receiver must copy the bytes before the next
     * read. SocketSession.dispatch does this by appending them to its own buffer before it
     * returns.
     */
    public class Reader implements Runnable {
        public DataInputStream input = null;
        public Thread thread = null;
        public String name = Reader.class.getSimpleName();
        public String key;
        public byte[] buffer = new byte[10 * 1024];
        public boolean running = false;

        public Reader() {

        }

        public void start() {
            thread = new Thread(this);
            thread.setName(name);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        @Override
        public void run() {
            running = true;
            Thread current = Thread.currentThread();

            while (running) {
                if (thread == null) {
                    running = false;
                    break;
                }

                if (current != thread) {
                    running = false;
                    break;
                }

                if (current.isInterrupted()) {
                    running = false;
                    break;
                }

                Connection session = SocketManager.this.sessions.get(key);
                // Until ConnectTask stores the Connection, which it does only after starting this
                // thread, the loop spins without sleeping.
                if (session == null)
                    continue;

                try {
                    // read blocks until bytes arrive. A result of zero or less is mapped to -1, so
                    // both count as the peer closing the stream and end the loop with
                    // STATUS_DISCONNECTED.
                    int readLength = input.read(buffer, 0, buffer.length);
                    if (readLength <= 0) {
                        readLength = -1;
                    }

                    if (readLength < 0) {
                        if (session.callback != null) {
                            SocketSession socketSession = (SocketSession) session.callback;
                            socketSession.dispatch(SocketSession.STATUS_DISCONNECTED, new HashMap<String, Object>(), null, 0);
                        }

                        running = false;
                        break;

                    } else if (readLength == 0) {
                    } else if (readLength > 0) {
                        if (session.callback != null) {
                            SocketSession socketSession = (SocketSession) session.callback;
                            socketSession.dispatch(SocketSession.STATUS_RECEIVE, new HashMap<String, Object>(), buffer, readLength);
                        }
                    }
                } catch (IOException e) {
                    if (session.callback != null) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        SocketSession socketSession = (SocketSession) session.callback;
                        socketSession.dispatch(SocketSession.STATUS_DISCONNECTED, params, null, 0);
                    }

                    running = false;
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    if (session.callback != null) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        SocketSession socketSession = (SocketSession) session.callback;
                        socketSession.dispatch(SocketSession.STATUS_DISCONNECTED, params, null, 0);
                    }

                    running = false;
                    e.printStackTrace();
                    break;
                }
            }

            if (thread == current) {
                thread = null;
            }
        }
    }

    static public interface Callback {

    }

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * manager to other threads.
     */
    static volatile public SocketManager instance = null;

    /** Read and written by the connect task, the reader and writer threads and the senders. */
    public ConcurrentHashMap<String, Connection> sessions = new ConcurrentHashMap<String, Connection>();

    public SocketManager() {

    }

    /**
     * Creates the one shared manager lazily. The second null check inside the lock stops two
     * racing threads from each creating one.
     */
    static public SocketManager getInstance() {
        if (instance == null) {
            synchronized (SocketManager.class) {
                if (instance == null) {
                    instance = new SocketManager();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized, so two closes on this manager cannot interleave. It marks the session
     * disconnected and shuts both socket directions. It then stops the writer and reader loops by
     * clearing running and closing their streams, and finally closes the socket. Each step has its
     * own catch, so a failing step, such as a null writer or reader, does not stop the rest. It
     * returns true whenever a Connection exists for the key, even one without a socket, and the
     * Connection stays in sessions.
     */
    public synchronized boolean closeSession(final String key) {
        boolean closed = false;

        Connection session = sessions.get(key);

        if (session != null) {
            try {
                if (session.socket != null) {
                    session.connected = false;

                    try {
                        session.socket.shutdownInput();
                    } catch (Exception e) {

                    }

                    try {
                        session.socket.shutdownOutput();
                    } catch (Exception e) {

                    }

                    try {
                        Writer writer = session.writer;
                        writer.running = false;
                        if (writer.output != null) {
                            try {
                                writer.output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            writer.output = null;
                        }
                    } catch (Exception e) {

                    }

                    try {
                        Reader reader = session.reader;
                        reader.running = false;
                        if (reader.input != null) {
                            try {
                                reader.input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            reader.input = null;
                        }
                        // Clearing thread also ends the Reader loop at its next check, because run
                        // stops once thread no longer matches the running thread.
                        reader.thread = null;
                    } catch (Exception e) {

                    }

                    try {
                        session.socket.close();
                    } catch (IOException e) {

                    }

                    try {
                        session.socket = null;
                    } catch (Exception e) {

                    }
                }

                closed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return closed;
    }

    /**
     * Returns true when the key has a Connection with a writer, even if enqueue dropped the data
     * because the writer thread had stopped.
     */
    public boolean send(String key, byte[] data) {
        boolean result = false;

        Connection session = sessions.get(key);
        if (session != null && session.writer != null) {
            session.writer.enqueue(data);
            result = true;
        }

        return result;
    }

    /**
     * Follows the same rule as send. The chunks are appended in order under one lock, so arrays
     * from other senders cannot land between them.
     */
    public boolean sendBatch(String key, ArrayList<byte[]> chunks) {
        Connection session = sessions.get(key);
        if (session != null && session.writer != null) {
            session.writer.enqueueAll(chunks);

            return true;
        }

        return false;
    }

}

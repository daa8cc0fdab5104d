/*
 * Base for one keyed connection: it starts a ConnectTask, gathers received bytes into a growing
 * buffer, and moves every status event onto the Android Handler's thread. dispatch is called from
 * the connect, reader and writer threads. For received data it appends the bytes to buffer under
 * the object's lock and posts only the length. handleMessage then calls onReceive, where a
 * subclass reads buffer up to size and calls consume to drop what it has handled. Status results
 * go to the StatusListener, cast to ConnectionManager, and every error or disconnect also closes
 * the session.
 */
package app.socket;

import android.os.Handler;
import android.os.Message;

import app.comm.packet.ConnectionManager;

import java.util.Arrays;
import java.util.HashMap;

abstract public class SocketSession
        implements SocketManager.Callback {

    public interface StatusListener {
    }

    public String key;
    /**
     * Starts at 512 KB. Bytes 0 to size-1 hold received data that has not yet been consumed.
     */
    public byte[] buffer = new byte[512 * 1024];
    public int size = 0;

    public StatusListener manager = null;

    public SocketSession() {
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * key must be set first; with an empty key nothing is started and false is returned. A
     * connected session under the same key is closed before a new ConnectTask runs on a thread
     * named after the key. A true result only means the attempt was started; its outcome arrives
     * later through dispatch.
     */
    public boolean connect(final String host, final int port) {
        SocketManager sockManager = SocketManager.getInstance();
        String sessKey = key;

        boolean connecting = false;

        if ((sockManager != null) && (sessKey.equals("") == false)) {
            if (sockManager.sessions.containsKey(sessKey) == true)  {
                String msg = "isContainsKey:" + sockManager.sessions.containsKey(sessKey);

                if ((sockManager.sessions.containsKey(sessKey)) &&
                        (sockManager.sessions.get(sessKey).connected)) {
                    sockManager.closeSession(sessKey);
                }
            }

            Thread createThread = new Thread(new ConnectTask(sockManager, sessKey, host, port, this), sessKey);
            createThread.start();

            connecting = true;
        }

        return (connecting ? true : false);
    }

    public synchronized boolean disconnect() {
        SocketManager sockManager = SocketManager.getInstance();
        String sessKey = key;

        return sockManager.closeSession(sessKey);
    }

    abstract public void onReceive(final int length);

    /**
     * Drops the first count bytes by shifting everything after them to the front. Example: with
     * size 10 and count 4, bytes from position 4 onward move to position 0 and size becomes 6. It
     * holds the same lock as the append in dispatch, so the reader thread cannot write into buffer
     * during the shift.
     */
    public void consume(int count) {
        synchronized (this) {
            if (size >= count) {
                byte[] buf = new byte[buffer.length - count];
                System.arraycopy(buffer, count, buf, 0, buf.length);
                Arrays.fill(buffer, 0, size, (byte)0);
                System.arraycopy(buf, 0, buffer, 0,  buf.length);
            }

            size -= count;
        }
    }

    /**
     * These are the codes carried as Message.what. dispatch itself produces STATUS_RECEIVE_ERROR
     * when appending received bytes fails.
     */
    static public final byte STATUS_CONNECTED = 0;
    static public final byte STATUS_RECEIVE = 16;
    static public final byte STATUS_RECEIVE_ERROR = 17;
    static public final byte STATUS_CONNECT_ERROR = 2;
    static public final byte STATUS_DISCONNECTED = 3;
    static public final byte STATUS_CONNECT_TIMEOUT = 4;

    public void dispatch(byte what, HashMap<String, Object> obj, byte[] buffer, int length) {
        Message msg = null;

        switch (what) {
            case STATUS_CONNECTED:
            case STATUS_CONNECT_ERROR:
            case STATUS_DISCONNECTED:
            case STATUS_CONNECT_TIMEOUT:
                msg = handler.obtainMessage(what, 0, 0, obj);
                break;
            case STATUS_RECEIVE:
                // append to the receive buffer, doubling it when there is no room left
                try {
                    synchronized (this) {
                        // The test is strictly greater, so a chunk that exactly fills the free
                        // space still triggers growth. Example: with a 512 KB buffer, size at 510
                        // KB and a 4 KB chunk, only 2 KB is free. The buffer grows to 1024 KB and
                        // the chunk is copied in at 510 KB.
                        if (this.buffer.length - size > length) {
                            System.arraycopy(buffer, 0, this.buffer, this.size, length);
                            this.size += length;
                        } else {
                            byte[] tmp = new byte[this.buffer.length * 2];
                            System.arraycopy(this.buffer, 0, tmp, 0, this.size);
                            this.buffer = tmp;
                            tmp = null;
                            System.arraycopy(buffer, 0, this.buffer, this.size, length);
                            this.size += length;
                        }
                    }
                    // Only the length travels in the message, because the bytes are already in
                    // buffer for onReceive to read.
                    msg = handler.obtainMessage(what, length, 0, null);
                } catch (Exception e) {
                    // If copying fails, size is reset to 0, which discards everything buffered.
                    // STATUS_RECEIVE_ERROR is then posted, and handling it ends in disconnect.
                    e.printStackTrace();
                    size = 0;
                    msg = handler.obtainMessage(STATUS_RECEIVE_ERROR, length, 0, null);
                }

                break;
            default:
                if (what == STATUS_RECEIVE_ERROR) {
                    msg = handler.obtainMessage(what, 0, 0, obj);
                }
                break;
        }

        if (msg != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the SocketSession, and all the callbacks below run there.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HashMap<String, Object> obj = null;

            switch (msg.what) {
                case STATUS_CONNECTED:
                    if (SocketSession.this.manager != null) {
                        ((ConnectionManager) SocketSession.this.manager).onConnectStatus(
                                SocketSession.this.key, (byte) msg.what, null);
                    }
                    break;

                case STATUS_RECEIVE:
                    onReceive(msg.arg1);
                    break;

                case STATUS_CONNECT_ERROR:
                case STATUS_DISCONNECTED:
                case STATUS_CONNECT_TIMEOUT:
                case STATUS_RECEIVE_ERROR:
                    obj = (HashMap<String, Object>)msg.obj;
                    if (obj != null) {
                        // Adds the status code as a decimal string under ErrorCode. Connect
                        // errors, timeouts and failed appends carry a null obj, so only
                        // disconnects from the reader or writer get the code.
                        obj.put("ErrorCode", String.format("%d", (short)msg.what));
                    }

                    if (SocketSession.this.manager != null){
                        ((ConnectionManager) SocketSession.this.manager).onConnectStatus(
                                SocketSession.this.key, (byte)msg.what, obj);
                    }
                    // Every error or disconnect closes the session after the listener is told, so
                    // the key's socket and threads are shut down even if the listener does
                    // nothing.
                    disconnect();
                    break;

                default:
                    break;
            }
        }
    };
}

package app.comm.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes frames to the connection's socket from a thread of its own, in the order they were
 * handed in. A write failure asks the connection to disconnect.
 */
public class PacketSender implements Runnable {

    public final ConnectionManager core;
    public DataOutputStream outputStream = null;
    /** Set by the writer thread once it runs. */
    public volatile boolean ready = false;
    public Thread thread = null;
    public String threadName = "SSND";

    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    public PacketSender(ConnectionManager core) {
        this.core = core;
    }

    public void startThread() {
        thread = new Thread(this, threadName);
        thread.start();
    }

    /** Stops the thread; with wait, returns once it has ended. */
    public void stopThread(boolean wait) {
        ready = false;
        Thread current = thread;
        thread = null;
        if (current != null) {
            current.interrupt();
            if (wait) {
                try {
                    current.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public boolean isRunning() {
        Thread current = thread;
        return current != null && current.isAlive() && !current.isInterrupted();
    }

    public void send(byte[] data) {
        queue.offer(data);
    }

    public void sendPackets(ArrayList<byte[]> packets) {
        for (byte[] packet : packets) {
            send(packet);
        }
    }

    /** The frames of one signed request, written in one piece so nothing comes between them. */
    public void sendLedgerPackets(ArrayList<byte[]> packets) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            joined.write(packet, 0, packet.length);
        }
        send(joined.toByteArray());
    }

    @Override
    public void run() {
        ready = true;
        Thread current = Thread.currentThread();
        try {
            while (current == thread) {
                byte[] data = queue.take();
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException | NullPointerException e) {
            if (current == thread) {
                core.requestDisconnect(3);
            }
        }
    }
}

/*
 * Reads length-prefixed frames from a DataInputStream on its own thread and hands each complete
 * frame to the packet store's worker handler as message 11. Bytes accumulate in a fixed 512 KiB
 * buffer across reads, and a leftover partial frame is shifted to the front. An end of stream, a
 * read error or an unparsable header calls core.requestDisconnect(2) and ends the thread. input
 * must be assigned before start, because readFrame reads it directly.
 */
package app.comm.packet;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class StreamReader implements Runnable {
    public DataInputStream input = null;
    public ConnectionManager core = null;
    public Thread thread = null;
    public String threadName;
    public boolean running;
    /**
     * Holds unconsumed bytes at indices 0 to bufferLength - 1.
     */
    public byte[] buffer;
    public int bufferLength;

    public StreamReader(ConnectionManager parent) {
        this.threadName = StreamReader.class.getSimpleName();
        this.running = false;
        this.buffer = new byte[524288];
        this.core = parent;
        this.threadName = "SSRV";
    }

    /**
     * True only when a thread exists, is alive and has not been interrupted.
     */
    public boolean isRunning() {
        if(this.thread == null) {
            return false;
        } else {
            boolean val1 = true;
            boolean val2 = true;
            if(val1 != this.thread.isInterrupted() && this.thread.isAlive()) {
                return val2;
            } else {
                val2 = false;
                return val2;
            }
        }
    }

    // Frames start with an 8-character decimal length header; complete frames are passed to the packet manager.
    public int readFrame() throws IOException {
        // When the buffer is already full, this asks for zero bytes, gets 0 and reports -1, so a
        // frame longer than 524280 bytes ends the connection.
        int e = this.input.read(this.buffer, this.bufferLength, 524288 - this.bufferLength);
        if(e <= 0) {
            return -1;
        } else {
            this.bufferLength += e;
            if(this.bufferLength < 8) {
                return e;
            } else {
                // Headers are decimal digits; a non-numeric header throws NumberFormatException,
                // which run treats like a read error.
                int frameLength = Integer.parseInt(new String(this.buffer, 0, 8, "EUC-KR"));
                if(frameLength + 8 > this.bufferLength) {
                    return e;
                } else {
                    int position = 0;

                    // Example: 19 buffered bytes "00000005HELLO000000" send one 13-byte frame,
                    // header included, leave position at 13 and keep the 6-byte partial header for
                    // the next read.
                    while(position < this.bufferLength && position + 8 <= this.bufferLength) {
                        frameLength = Integer.parseInt(new String(this.buffer, position, 8, "EUC-KR"));
                        frameLength += 8;
                        // frameLength includes the header; a header of -8 or less makes it
                        // non-positive and stops the scan.
                        if(frameLength <= 0 || position + frameLength > this.bufferLength) {
                            break;
                        }

                        byte[] remainderLength = new byte[frameLength];
                        System.arraycopy(this.buffer, position, remainderLength, 0, frameLength);
                        position += frameLength;
                        if(this.core.store != null) {
                            Handler remainder = this.core.store.workerHandler;
                            if(remainder != null) {
                                // Each frame gets its own array, so the worker can keep it after
                                // the buffer is reused; arg1 is the full frame length.
                                remainder.sendMessage(remainder.obtainMessage(11, frameLength, 0, remainderLength));
                            }
                        }
                    }

                    if(this.bufferLength > position) {
                        frameLength = this.bufferLength - position;
                        byte[] remainderLength1 = new byte[frameLength];
                        System.arraycopy(this.buffer, position, remainderLength1, 0, frameLength);
                        // The leftover is copied out first, because zeroing the used region would
                        // wipe it.
                        Arrays.fill(this.buffer, 0, this.bufferLength, (byte)0);
                        System.arraycopy(remainderLength1, 0, this.buffer, 0, frameLength);
                    }

                    this.bufferLength -= position;
                    // Returns the bytes left, which may be 0; run only stops on negative values.
                    return this.bufferLength;
                }
            }
        }
    }

    /**
     * Loops while running is set and while this thread is still the registered one; stop or a new
     * start replaces the reference, and the old thread exits at its next check.
     */
    public void run() {
        this.running = true;
        Thread current = Thread.currentThread();

        while(this.running) {
            if(this.thread != null && current == this.thread) {
                if(current.isInterrupted()) {
                    this.running = false;
                    break;
                }

                try {
                    if(this.readFrame() < 0) {
                        this.core.requestDisconnect(2);
                        this.running = false;
                        break;
                    }
                } catch (IOException e) {
                    this.core.requestDisconnect(2);
                    this.running = false;
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    this.core.requestDisconnect(2);
                    this.running = false;
                    e.printStackTrace();
                    break;
                }
            } else {
                this.running = false;
                break;
            }
        }

        // Clears the reference only if no newer thread has replaced it.
        if(current == this.thread) {
            this.thread = null;
        }

    }

    public void start() {
        this.thread = new Thread(this);
        this.thread.setName(this.threadName);
        // 10 is Thread.MAX_PRIORITY.
        this.thread.setPriority(10);
        this.thread.start();
    }

    /**
     * Does not interrupt or join the thread; the thread sees the change after its current read
     * returns.
     */
    public void stop() {
        this.running = false;
        if(this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.input = null;
        }

        this.thread = null;
    }
}

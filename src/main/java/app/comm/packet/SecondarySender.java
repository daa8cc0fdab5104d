package app.comm.packet;

/**
 * The writer of the secondary socket, which mirrors the traffic: each trace is sent as an
 * 8-digit length, the prefix ("TRAC.U" up, "TRAC.D" down) and the bytes.
 */
public class SecondarySender extends PacketSender {

    public SecondarySender(ConnectionManager core) {
        super(core);
        threadName = "SSND2";
    }

    public void write(String prefix, byte[] data) {
        byte[] head = String.format("%08d%s", prefix.length() + data.length, prefix).getBytes();
        byte[] frame = new byte[head.length + data.length];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(data, 0, frame, head.length, data.length);
        send(frame);
    }
}

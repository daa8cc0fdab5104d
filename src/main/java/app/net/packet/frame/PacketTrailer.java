package app.net.packet.frame;

import java.util.Arrays;

/**
 * The 115 bytes after the header: [0] mode ('C' with the long user block, 'H' with the short
 * one), [1..33) packet id, [33..65) session key, [65..73) TR code, [73..76) send timeout,
 * [76..79) receive timeout, [79..94) screen number, [94..98) slot number; spaces after.
 */
public class PacketTrailer {

    public byte mode = 'H';
    public byte[] packetId = spaces(32);
    public byte[] sessionKey = spaces(32);
    public byte[] trCode = spaces(8);
    public byte[] sendTimeout = spaces(3);
    public byte[] recvTimeout = spaces(3);
    public byte[] screenNo = spaces(15);
    public byte[] slotNo = "0000".getBytes();

    private static byte[] spaces(int width) {
        byte[] field = new byte[width];
        Arrays.fill(field, (byte) ' ');
        return field;
    }

    public byte[] toBytes() {
        byte[] bytes = spaces(115);
        bytes[0] = mode;
        System.arraycopy(packetId, 0, bytes, 1, 32);
        System.arraycopy(sessionKey, 0, bytes, 33, 32);
        System.arraycopy(trCode, 0, bytes, 65, 8);
        System.arraycopy(sendTimeout, 0, bytes, 73, 3);
        System.arraycopy(recvTimeout, 0, bytes, 76, 3);
        System.arraycopy(screenNo, 0, bytes, 79, 15);
        System.arraycopy(slotNo, 0, bytes, 94, 4);
        return bytes;
    }

    public void parse(byte[] bytes) {
        mode = bytes[0];
        packetId = Arrays.copyOfRange(bytes, 1, 33);
        sessionKey = Arrays.copyOfRange(bytes, 33, 65);
        trCode = Arrays.copyOfRange(bytes, 65, 73);
        sendTimeout = Arrays.copyOfRange(bytes, 73, 76);
        recvTimeout = Arrays.copyOfRange(bytes, 76, 79);
        screenNo = Arrays.copyOfRange(bytes, 79, 94);
        slotNo = Arrays.copyOfRange(bytes, 94, 98);
    }
}

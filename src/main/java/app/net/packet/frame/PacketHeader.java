package app.net.packet.frame;

import java.util.Arrays;

/**
 * The 45-byte header after a frame's 8-digit length:
 * [0] request kind, [1] encrypt flag, [2] compress flag, [3] system server, [4] option,
 * [6] chain flag (S single, F first, C more, E last), [7..15) total length,
 * [27..31) signature length, [31..33) item count, [33..35) short extension,
 * [35..37) long extension, [37..45) body length. Numbers are zero-padded decimal text.
 */
public class PacketHeader {

    public byte requestKind = 'S';
    public byte encryptFlag = '0';
    public byte compressFlag = '0';
    public byte systemServer = ' ';
    public byte option = '0';
    public byte chainFlag = 'S';
    public byte[] totalLength = digits(8);
    public byte[] signLength = digits(4);
    public byte[] itemCount = digits(2);
    public byte[] shortExtension = digits(2);
    public byte[] longExtension = digits(2);
    public byte[] bodyLength = digits(8);

    private static byte[] digits(int width) {
        byte[] field = new byte[width];
        Arrays.fill(field, (byte) '0');
        return field;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[45];
        Arrays.fill(bytes, (byte) ' ');
        bytes[0] = requestKind;
        bytes[1] = encryptFlag;
        bytes[2] = compressFlag;
        bytes[3] = systemServer;
        bytes[4] = option;
        bytes[6] = chainFlag;
        System.arraycopy(totalLength, 0, bytes, 7, 8);
        System.arraycopy(signLength, 0, bytes, 27, 4);
        System.arraycopy(itemCount, 0, bytes, 31, 2);
        System.arraycopy(shortExtension, 0, bytes, 33, 2);
        System.arraycopy(longExtension, 0, bytes, 35, 2);
        System.arraycopy(bodyLength, 0, bytes, 37, 8);
        return bytes;
    }

    public void parse(byte[] bytes) {
        requestKind = bytes[0];
        encryptFlag = bytes[1];
        compressFlag = bytes[2];
        systemServer = bytes[3];
        option = bytes[4];
        chainFlag = bytes[6];
        totalLength = Arrays.copyOfRange(bytes, 7, 15);
        signLength = Arrays.copyOfRange(bytes, 27, 31);
        itemCount = Arrays.copyOfRange(bytes, 31, 33);
        shortExtension = Arrays.copyOfRange(bytes, 33, 35);
        longExtension = Arrays.copyOfRange(bytes, 35, 37);
        bodyLength = Arrays.copyOfRange(bytes, 37, 45);
    }
}

package app.network.packet;

/**
 * A real-time push of one code and key: chunkCount records of chunkSize bytes.
 */
public class IncomingPacket {

    public String code;
    public String key;
    /** The width of the code's keys, 0 for a code without keys. */
    public int requestType;
    public int length;
    public int chunkSize;
    public int chunkCount;
    public byte[] data;
}

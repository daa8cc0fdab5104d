package app.data.model;

/**
 * A built packet: status 0 when it can be sent, -1 when there is nothing to send.
 */
public class PacketResult {

    public int status;
    public int length;
    public byte[] data;
}

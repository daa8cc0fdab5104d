package app.json;

import app.data.model.PacketResult;

import java.util.ArrayList;

/**
 * A message channel's session: how a built packet is handed to its writer.
 */
public abstract class BaseMessage {

    /** The packet's bytes in the pieces that the writer takes. */
    public abstract ArrayList<byte[]> toChunks(PacketResult result);
}

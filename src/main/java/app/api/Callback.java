package app.api;

import app.data.model.ErrorResponse;
import app.data.model.ResponseMessage;

/**
 * Hears what becomes of a TR request: for a good reply onPacket, onResult and onAck in that
 * order; onError for an error reply; onTimeout when no reply comes.
 */
public interface Callback {

    void onPacket(ResponseMessage response);

    void onResult(ErrorResponse result);

    void onError(ErrorResponse error);

    void onStatus(ErrorResponse status);

    void onAck(int slot);

    void onTimeout(int slot);
}

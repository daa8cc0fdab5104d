/*
 * Dispatches each message that PacketManager posts by its what code, casting obj to the type that
 * code carries. Replies, error replies and timeouts go to the request's app.api.Callback;
 * real-time pushes go to the listeners that the update names. A reply or error reply whose
 * callback is null is dropped, and an unknown what is ignored.
 */
package app.net.packet;

import android.os.Handler;
import android.os.Message;

import app.api.PacketListener;
import app.data.model.ErrorResponse;
import app.data.model.HeaderField;
import app.data.model.RealUpdate;
import app.data.model.ResponseMessage;

import java.util.ArrayList;

/**
 * Hands what PacketManager decoded to the requesters, on the thread that created it: what 1 a
 * reply (ResponseMessage), 3 an error reply (ErrorResponse), 6 a real-time push (RealUpdate), 11
 * a timeout (the app.api.Callback); arg1 is the slot.
 */
public class ResponseHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                ResponseMessage response = (ResponseMessage) msg.obj;
                app.api.Callback callback = response.callback;
                if (callback == null) {
                    break;
                }
                callback.onPacket(response);
                // After the raw reply comes its outcome, a new ErrorResponse built from the
                // reply's recerrorcode and recerrormsg header fields, and then the acknowledgement
                // of the slot in arg1; the order is onPacket, onResult, onAck.
                ErrorResponse result = new ErrorResponse();
                result.slot = msg.arg1;
                result.callback = callback;
                result.errorCode = text(response.fields.get("recerrorcode"));
                result.errorMessage = text(response.fields.get("recerrormsg"));
                callback.onResult(result);
                callback.onAck(msg.arg1);
                break;
            }
            case 3: {
                ErrorResponse error = (ErrorResponse) msg.obj;
                if (error.callback == null) {
                    break;
                }
                if (error.isError) {
                    error.callback.onError(error);
                } else {
                    error.callback.onStatus(error);
                }
                break;
            }
            case 6: {
                RealUpdate update = (RealUpdate) msg.obj;
                // Walks a copy, so a listener that registers or unregisters during its call does
                // not change the list being iterated.
                for (PacketListener listener : new ArrayList<>(update.listeners)) {
                    listener.onPacketReceived(update.data);
                }
                break;
            }
            case 11:
                ((app.api.Callback) msg.obj).onTimeout(msg.arg1);
                break;
            default:
                break;
        }
    }

    /**
     * An absent field gives "" rather than null.
     */
    private static String text(HeaderField field) {
        return field == null ? "" : field.getString();
    }
}

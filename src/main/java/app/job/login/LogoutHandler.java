package app.job.login;

import android.content.Context;

import app.api.Callback;
import app.data.model.ErrorResponse;
import app.data.model.ResponseMessage;

/**
 * Hears the reply to the logout TR (OBC1156U), which the logout does not wait for: the session
 * ends on the client either way.
 */
public class LogoutHandler implements Callback {

    public final Context context;
    /** The slot of the logout request. */
    public int logoutTran;

    public LogoutHandler(Context context) {
        this.context = context;
    }

    public void onPacket(ResponseMessage response) { }
    public void onResult(ErrorResponse result) { }
    public void onError(ErrorResponse error) { }
    public void onStatus(ErrorResponse status) { }
    public void onAck(int slot) { }
    public void onTimeout(int slot) { }
}

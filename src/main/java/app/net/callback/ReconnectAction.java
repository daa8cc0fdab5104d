package app.net.callback;

import android.content.DialogInterface;

/** The "connect again" button of the failed-connection dialog: the start runs again. */
public class ReconnectAction implements DialogInterface.OnClickListener {

    public final ListenerHolder holder;

    public ReconnectAction(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.handleEvent(1, 0, 0);
    }
}

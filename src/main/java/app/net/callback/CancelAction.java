package app.net.callback;

import android.content.DialogInterface;

/** The "end" button of the failed-connection dialog: the connection is given up. */
public class CancelAction implements DialogInterface.OnClickListener {

    public final ListenerHolder holder;

    public CancelAction(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.disconnect();
    }
}

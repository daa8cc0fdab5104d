package app.alarm;

import android.content.DialogInterface;

/** A button of a broadcast notice: the next queued notice is shown. */
public class NoticeConfirmListener implements DialogInterface.OnClickListener {

    public final TradeNotifier notifier;

    public NoticeConfirmListener(TradeNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        notifier.showNextMessage();
    }
}

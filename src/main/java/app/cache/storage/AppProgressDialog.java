package app.cache.storage;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The library's progress dialog. Work on other threads shows it with message 9001 and dismisses
 * it with 9002 through dialogHandler.
 */
public class AppProgressDialog extends ProgressDialog {

    public final Handler dialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 9001) {
                show();
            } else if (msg.what == 9002 && isShowing()) {
                dismiss();
            }
        }
    };

    public AppProgressDialog(Context context) {
        super(context);
    }
}

package app.net.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.eldaren.result.ImportResult;

/**
 * What SmartChampAPI holds for the host app: its context, its listeners, and the handler that
 * brings the results of background work to them on the main thread.
 */
public class ListenerHolder {

    public Context context;

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 85) {
                ImportResult result = (ImportResult) msg.obj;
                if (result.listener != null) {
                    result.listener.onImportResult(result.success, result.certData, result.message);
                }
            }
        }
    };
}

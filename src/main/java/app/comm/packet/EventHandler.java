/*
 * Routes messages posted to the main-thread looper onto overridable hook methods: code 1 passes
 * arg1 to onStateChanged, 2 passes an error code, 6 passes a network event code, and 3 means
 * reconnect. The hooks here do nothing, and other codes are dropped.
 */
package app.comm.packet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EventHandler extends Handler {
        /**
         * ServiceFacade.setReceiveEnabled reads and toggles this flag; handleMessage does not
         * consult it.
         */
        public boolean active;

        public EventHandler() {
            super(Looper.getMainLooper());
            this.active = false;
        }

        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    this.onStateChanged(msg.arg1);
                    break;
                case 2:
                    this.onError(msg.arg1);
                    break;
                case 3:
                    this.onReconnect();
                    break;
                case 6:
                    this.onNetworkEvent(msg.arg1);
            }
            
        }

        public void onStateChanged(int status) {
        }

        public void onError(int errorCode) {
        }

        public void onReconnect() {
        }

        public void onNetworkEvent(int eventCode) {
        }
    }

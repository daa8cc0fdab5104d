package com.evsario.mainlib.job;

import app.cache.storage.ConfigPrefs;
import app.comm.packet.ConnectionManager;
import app.comm.packet.EventHandler;
import app.comm.packet.ServiceFacade;
import app.job.base.BaseJob;

/**
 * Connects to the brokerage server at the settings "server.host" and "server.port" and ends when
 * the handshake is done (status 0). A failed attempt is reported (result 1, state 2) and tried
 * again while the connection allows retries; then the job aborts.
 */
public class JobConnect extends BaseJob {

    private boolean connected;

    @Override
    public void onStart() {
    }

    @Override
    public void onRun() {
        ServiceFacade.start(true, false);
        final ConnectionManager core = ServiceFacade.core;
        core.callbackHandler = new EventHandler() {
            @Override
            public void onStateChanged(int status) {
                if (connected) {
                    return;
                }
                if (status == 0) {
                    connected = true;
                    finish(0);
                } else if (core.canRetry()) {
                    jobData.result = 1;
                    notifyState(2);
                    core.scheduleConnect();
                } else {
                    abort(status);
                }
            }
        };
        core.host = ConfigPrefs.getString("server.host", "127.0.0.1");
        core.port = Integer.parseInt(ConfigPrefs.getString("server.port", "9100"));
        ConnectionManager.retryCount = 0;
        core.scheduleConnect();
    }

    @Override
    public void onStop() {
    }
}

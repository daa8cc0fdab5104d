package com.evsario.mainlib.job;

import app.job.base.BaseJob;

/** The last job of the start: its end tells the host that the library is ready. */
public class JobInitFinish extends BaseJob {

    @Override
    public void onStart() {
    }

    @Override
    public void onRun() {
        finish(0);
    }

    @Override
    public void onStop() {
    }
}

package com.evsario.mainlib.job;

import app.itemmaster.ItemCache;
import app.job.base.BaseJob;

/** Loads the item master (ItemCache) and ends when it is loaded. */
public class JobMasterLoad extends BaseJob {

    @Override
    public void onStart() {
    }

    @Override
    public void onRun() {
        ItemCache.instance.load(new ItemCache.LoadListener() {
            @Override
            public void onResult(String message) {
                finish(0);
            }
        });
    }

    @Override
    public void onStop() {
    }
}

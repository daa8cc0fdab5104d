/*
 * Downloads master files one at a time; the list of names is taken from the session cache under
 * MASTER_UPDATES when the job starts. onRun sends a request for the file at index. The reply
 * callback stores that file, advances index and calls onRun again, so the loop moves on only when
 * replies arrive. Each step is reported with notifyState(4). After the last file, a done state
 * with the total is set and the job finishes with 0. A null reply or a failed write aborts with
 * 102.
 */
package com.evsario.mainlib.job;

import app.cache.storage.StorageHelper;
import app.comm.packet.ServiceFacade;
import app.itemmaster.ItemCache;
import app.job.JobController;
import app.job.base.BaseJob;
import app.job.base.SessionCache;
import app.net.VersionHandler;
import app.net.callback.JobResultHandler;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the master files that the version check found changed ('V' frame "GET <name>") and
 * stores them where ItemCache reads first, reporting each step (state 4, a DownloadState).
 */
public class JobUpdateDownload extends BaseJob {

    private List<String> files;
    private int index;

    @Override
    public void onStart() {
        // remove takes the list out of the cache, so a later start of this job finds none unless
        // the list is put there again.
        Object updates = SessionCache.getInstance().data.remove("MASTER_UPDATES");
        // The unchecked cast assumes the stored object is a List of file names.
        files = updates == null ? new ArrayList<String>() : (List<String>) updates;
        index = 0;
    }

    @Override
    public void onRun() {
        // Also reached at once when the list is empty: total is then 0 and no request is sent.
        if (index >= files.size()) {
            JobVersionCheck.DownloadState done = new JobVersionCheck.DownloadState();
            done.state = 2;
            done.total = files.size();
            jobData.payload = done;
            finish(0);
            return;
        }
        final String name = files.get(index);
        JobVersionCheck.DownloadState step = new JobVersionCheck.DownloadState();
        step.state = 1;
        // progress counts from 1: the second of three files gives progress 2 of total 3.
        step.progress = index + 1;
        step.total = files.size();
        step.message = name;
        jobData.payload = step;
        notifyState(4);
        VersionHandler handler = new VersionHandler() {
            @Override
            public void onVersionData(byte[] data) {
                if (data == null || !store(name, data)) {
                    abort(102);
                    return;
                }
                index++;
                onRun();
            }
        };
        // Ties the reply to the holder of the controller's state listener. That listener must be a
        // JobResultHandler, or this cast throws.
        handler.owner = ((JobResultHandler) JobController.getInstance().stateListener).holder;
        ServiceFacade.core.sendOrderPacket(("GET " + name).getBytes(StandardCharsets.UTF_8), handler);
    }

    private static boolean store(String name, byte[] data) {
        try (OutputStream out = StorageHelper.getInstance(ItemCache.appContext).openOutput("master/" + name + ".cod")) {
            // A null stream means storage could not open the file, and try-with-resources skips
            // closing a null resource.
            if (out == null) {
                return false;
            }
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onStop() {
    }
}

package com.evsario.mainlib.job;

import app.cache.storage.StorageHelper;
import app.comm.packet.ServiceFacade;
import app.itemmaster.ItemCache;
import app.job.JobController;
import app.job.base.BaseJob;
import app.job.base.SessionCache;
import app.net.VersionHandler;
import app.net.callback.JobResultHandler;
import app.openapi.core.util.DeviceInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Asks the server ('V' frame "VER") for the latest API version and the digests of its master
 * files. A newer patch is reported and the start goes on (updateType 2); a newer major or minor
 * version must be installed first (code 101); no answer fails with code 100. The master files
 * whose MD5 differs from the device's go to the update download ("MASTER_UPDATES").
 */
public class JobVersionCheck extends BaseJob {

    /** A step of the update download: state 1 fetching (progress of total, message the file), 2 done. */
    public static class DownloadState {
        public int state;
        public int progress;
        public int total;
        public String message = "";
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRun() {
        VersionHandler handler = new VersionHandler() {
            @Override
            public void onVersionData(byte[] data) {
                if (data == null) {
                    abort(100);
                    return;
                }
                String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
                jobData.versionInfo = lines[0].trim();
                int[] latest = parse(jobData.versionInfo);
                int[] own = parse(DeviceInfo.apiVersionName);
                ArrayList<String> updates = new ArrayList<>();
                for (int i = 1; i < lines.length; i++) {
                    String[] file = lines[i].trim().split(" ");
                    if (file.length == 2 && !file[1].equalsIgnoreCase(digest(file[0]))) {
                        updates.add(file[0]);
                    }
                }
                SessionCache.getInstance().put("MASTER_UPDATES", updates);
                if (latest[0] != own[0] ? latest[0] > own[0] : latest[1] > own[1]) {
                    abort(101);
                } else {
                    jobData.updateType = latest[0] == own[0] && latest[1] == own[1] && latest[2] > own[2] ? 2 : 0;
                    finish(0);
                }
            }
        };
        handler.owner = ((JobResultHandler) JobController.getInstance().stateListener).holder;
        ServiceFacade.core.sendOrderPacket(("VER " + DeviceInfo.apiVersionName).getBytes(StandardCharsets.UTF_8), handler);
    }

    @Override
    public void onStop() {
    }

    /** major.minor.patch as numbers; missing or unreadable parts are 0. */
    static int[] parse(String version) {
        int[] parts = new int[3];
        String[] texts = version.split("\\.");
        for (int i = 0; i < 3 && i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i].trim());
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
        return parts;
    }

    /** The hex MD5 of the device's master file (the stored one, else the bundled one); "" without one. */
    static String digest(String name) {
        StorageHelper storage = StorageHelper.getInstance(ItemCache.appContext);
        try (InputStream stored = storage.openInput("master/" + name + ".cod");
             InputStream in = stored != null ? stored : storage.openAsset("master/" + name + ".cod")) {
            if (in == null) {
                return "";
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

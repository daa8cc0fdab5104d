package com.meltenor.openapi.intrf;

/** Hears the library's start: the connection, the version and master checks, and the end. */
public interface INetInitListener {

    void onSessionConnected(boolean connected, String message);

    /** -1 the check failed, 0 the API is current, 1 a newer API is out, 2 it must be updated. */
    void onAPIVersionState(int state, String versionInfo);

    /** state 1 a file is being fetched (progress of total, message its name), 2 all are. */
    void onUpdateDownloadState(int state, int progress, int total, String message);

    void onMasterLoadState(int state);

    void onRequiredRefresh(int reason);

    void onInitFinished();
}

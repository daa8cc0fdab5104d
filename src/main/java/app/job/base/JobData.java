package app.job.base;

/**
 * What a job reports: its id, how it ended (result 0 done, 1 failed, with code), its state (1
 * done, 2 running, 3 failed, 4 progress) and what it has to tell.
 */
public class JobData {

    public int id;
    public int result;
    public int state;
    public int msgCode;
    public int code;
    /** From the version check: 2 when a newer API is out. */
    public int updateType;
    /** The server's API version, from the version check. */
    public String versionInfo = "";
    /** Progress of the running job (the update download's DownloadState). */
    public Object payload;
    /** The message for the listener, such as a login's error. */
    public String value;
}

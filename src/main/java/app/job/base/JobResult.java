package app.job.base;

/** How a requested process (type 1 init, 2 login, 3 logout) ended: code 0 done, 1 failed. */
public class JobResult {

    public final int type;
    public final int code;
    public final JobData data;

    public JobResult(int type, int code, JobData data) {
        this.type = type;
        this.code = code;
        this.data = data;
    }
}

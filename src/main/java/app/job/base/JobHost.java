package app.job.base;

/** Runs processes of jobs and hears how they end. */
public interface JobHost {

    void onFinished(int code, JobData data);
}

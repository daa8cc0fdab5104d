package app.job.base;

/** Takes the data of a job that has ended. */
public interface JobObserver {

    void submit(JobData data);
}

package app.job.base;

/** Hears how a requested process ended. */
public interface JobListener extends JobStateListener {

    void onJobResult(JobResult result);
}

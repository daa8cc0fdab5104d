package app.job.base;

/** Hears the states of the jobs of a process (the JobResultHandler that requested it). */
public interface JobStateListener {
}

package app.job.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the jobs of a process one after another on the main thread. A job that ends normally
 * (finish) counts, and the next one starts; when all have counted, the host hears code 0. A job
 * that ends with an error (abort) stops the process, and the host hears code 1.
 */
public class JobManager implements JobObserver {

    public static class Config {
        public Context context;
    }

    public static JobManager instance;

    public final Config config = new Config();
    public JobHost host;
    public List<BaseJob> jobs = new ArrayList<>();
    public int counter;
    private int next;
    private BaseJob running;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                finish(0, running == null ? new JobData() : running.jobData);
            } else if (msg.what == 1 && next < jobs.size()) {
                running = jobs.get(next++);
                running.observer = JobManager.this;
                running.manager = JobManager.this;
                running.startTime = System.currentTimeMillis();
                running.onStart();
                running.onRun();
            }
        }
    };

    public JobManager(Context context) {
        config.context = context;
    }

    /** Starts the jobs; ids give each its jobData.id. */
    public void start(List<BaseJob> jobs, int[] ids) {
        stop();
        this.jobs = jobs;
        for (int i = 0; i < jobs.size(); i++) {
            jobs.get(i).jobData.id = ids[i];
        }
        handler.sendEmptyMessage(1);
    }

    /** The job that runs now, or null. */
    public BaseJob current() {
        return running;
    }

    @Override
    public void submit(JobData data) {
        if (data.result == 1) {
            BaseJob failed = running;
            stop();
            if (failed != null) {
                failed.onStop();
            }
            finish(1, data);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    private void finish(int code, JobData data) {
        running = null;
        if (host != null) {
            host.onFinished(code, data);
        }
    }

    /** Drops the jobs that have not run. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        jobs = new ArrayList<>();
        counter = 0;
        next = 0;
        running = null;
    }
}

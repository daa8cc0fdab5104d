package app.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.job.base.BaseJob;
import app.job.base.JobData;
import app.job.base.JobHost;
import app.job.base.JobListener;
import app.job.base.JobManager;
import app.job.base.JobResult;
import app.job.base.JobStateListener;

import com.evsario.mainlib.job.JobConnect;
import com.evsario.mainlib.job.JobInitFinish;
import com.evsario.mainlib.job.JobLogin;
import com.evsario.mainlib.job.JobLogout;
import com.evsario.mainlib.job.JobMasterLoad;
import com.evsario.mainlib.job.JobUpdateDownload;
import com.evsario.mainlib.job.JobVersionCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the library's processes on the JobManager: 1 the start (connect, version check, update
 * download, master load, finish), 2 the login, 3 the logout; one at a time, in the order asked;
 * and tells the requester how each ended.
 */
public class JobController implements JobHost {

    public static JobController instance;

    public Context context;
    /** The process that runs (1, 2 or 3), or -1. */
    public int currentJob = -1;
    public JobListener listener;
    public JobStateListener stateListener;
    /** How a login without login data builds its user: 0 from the stored login, 1 from the live session. */
    public int mode = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Processes requested while another runs, started in turn when it ends. */
    private final List<Object[]> queued = new ArrayList<>();

    public static synchronized JobController getInstance() {
        if (instance == null) {
            instance = new JobController();
        }
        return instance;
    }

    public void request(int type, JobListener listener) {
        if (JobManager.instance != null && JobManager.instance.current() != null) {
            queued.add(new Object[] {type, listener});
            return;
        }
        this.listener = listener;
        this.stateListener = listener;
        currentJob = type;
        List<BaseJob> jobs;
        int[] ids;
        if (type == 1) {
            jobs = Arrays.asList(new JobConnect(), new JobVersionCheck(), new JobUpdateDownload(), new JobMasterLoad(),
                    new JobInitFinish());
            ids = new int[] {1, 3, 4, 5, 9};
        } else if (type == 2) {
            jobs = Arrays.asList(new JobLogin());
            ids = new int[] {20};
        } else {
            jobs = Arrays.asList(new JobLogout());
            ids = new int[] {30};
        }
        if (JobManager.instance == null) {
            JobManager.instance = new JobManager(context);
        }
        JobManager.instance.host = this;
        JobManager.instance.start(new ArrayList<>(jobs), ids);
    }

    /** what 2: a job's state, handed back with the process it belongs to. */
    public JobResult sendEmptyMessage(int what, JobData data) {
        return new JobResult(currentJob, data.result, data);
    }

    /** what 14: progress (arg1) for the running job, given to its onProgress on the main thread. */
    public void sendMessage(final int what, final int arg1, final int arg2) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseJob job = JobManager.instance == null ? null : JobManager.instance.current();
                if (what == 14 && job != null) {
                    job.onProgress(arg1, arg2);
                }
            }
        });
    }

    @Override
    public void onFinished(int code, JobData data) {
        int type = currentJob;
        currentJob = -1;
        if (listener != null) {
            listener.onJobResult(new JobResult(type, code, data));
        }
        if (!queued.isEmpty()) {
            Object[] next = queued.remove(0);
            request((Integer) next[0], (JobListener) next[1]);
        }
    }
}

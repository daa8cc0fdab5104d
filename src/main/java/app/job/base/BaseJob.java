/*
 * Gives each job a lifecycle and a way to report its outcome. A job ends through finish or abort,
 * which record the result in jobData, call notifyState and then submit jobData to the observer.
 * notifyState sends jobData to the hosting JobController as message 2. When the reply carries
 * data, it calls the init listener callback that matches that data's job id: connection, init
 * finished, refresh, API version, update download or master load. It also counts finished jobs on
 * the JobManager and sends message 0 to its handler when all have finished.
 */
package app.job.base;

import android.app.AlertDialog;
import android.content.Context;

import app.comm.packet.ConnectionManager;
import app.comm.packet.EventHandler;
import app.comm.packet.ServiceFacade;
import app.net.callback.CancelAction;
import app.net.callback.JobResultHandler;
import app.net.callback.ListenerHolder;
import app.net.callback.ReconnectAction;

import app.job.JobController;

import com.meltenor.openapi.intrf.INetInitListener;
import com.evsario.mainlib.job.JobVersionCheck;

/**
 * The base for jobs run by a JobManager. observer and manager must be set before notifyState(),
 * abort() or getContext() are used.
 */
public abstract class BaseJob {
    /**
     * Cast to JobManager in notifyState; submit receives jobData after each finish or abort.
     */
    public JobObserver observer;
    public JobManager manager;

    /**
     * Created once per job and reused for every report, so state, result, code and msgCode reflect
     * the latest call.
     */
    public JobData jobData;

    /**
     * Stays -1 until set; logTrace measures milliseconds elapsed since it.
     */
    public long startTime = -1;

    public abstract void onStart();
    public abstract void onRun();
    public abstract void onStop();
    /**
     * Empty by default; subclasses override it to react to progress.
     */
    public void onProgress(int index, int progress) { };

    public void logTrace(String tag) {
        getClass().getSimpleName();
        String.format("%s traceWorkingMilli=[%d]",
                tag, System.currentTimeMillis() - startTime);
    }

    public BaseJob() {
        jobData = new JobData();
    }

    /**
     * Requires manager and its config to be set, or a NullPointerException is thrown.
     */
    public Context getContext() {
        return manager.config.context;
    }

    /**
     * observer must actually be a JobManager and host a JobController, or these casts throw. The
     * state is stored before anything is forwarded, so listeners see the new value.
     */
    public void notifyState(int state){
        jobData.state = state;

        if(observer != null) {
            JobManager jobManager = (JobManager) observer;
            JobHost host = jobManager.host;
            JobStateListener stateListener;
            if (host != null && (stateListener = ((JobController) host).stateListener) != null) {
                // The reply must be non-null. Its data, which is not necessarily this job's
                // jobData, selects the callback below.
                JobResult result = ((JobController) host).sendEmptyMessage(2, jobData);
                // Throws ClassCastException unless the listener is a JobResultHandler, whose
                // holder supplies the init listener, context and event handler.
                JobResultHandler handler = (JobResultHandler) stateListener;

                if (result.data != null) {
                    JobData data = result.data;

                    // forward the job result to the init listener according to the job id
                    switch (data.id) {
                        case 1: {
                            ListenerHolder holder = handler.holder;
                            // Result 0 means the session connected. The listener is told of
                            // success, the holder's event handler is installed on the shared
                            // connection when one is set, and receiving is enabled.
                            if (data.result == 0) {
                                INetInitListener listener = holder.initListener;
                                if (listener != null) {
                                    listener.onSessionConnected(true, "\uc11c\ubc84 \uc811\uc18d \uc131\uacf5");
                                }
                                EventHandler eventHandler = holder.eventHandler;
                                try {
                                    ConnectionManager connection = ServiceFacade.core;
                                    if (eventHandler != null) {
                                        connection.callbackHandler = eventHandler;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ServiceFacade.setReceiveEnabled(true, true);
                            } else if (ServiceFacade.isRetryExceeded()) {
                                // The retry state is reset before the dialog is built; without a
                                // context, only the reset happens.
                                ServiceFacade.resetRetries();
                                if (holder.context != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
                                    builder.setTitle("\uc11c\ubc84 \uc7ac\uc811\uc18d \uc2e4\ud328");
                                    builder.setMessage("\ub124\ud2b8\uc6cc\ud06c \uc0c1\ud0dc\uac00 \uc6d0\ud560\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \n\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
                                    builder.setPositiveButton("\uc7ac\uc811\uc18d", new ReconnectAction(holder));
                                    builder.setNegativeButton("\uc885\ub8cc", new CancelAction(holder));
                                    builder.create().show();
                                }
                            } else if (ServiceFacade.isRetrying()) {
                                int retryCount;
                                try {
                                    retryCount = ConnectionManager.retryCount;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    retryCount = 0;
                                }
                                String message = String.format("\uc811\uc18d\uc744 \ub2e4\uc2dc \uc2dc\ub3c4\ud569\ub2c8\ub2e4. (%d)", retryCount);
                                INetInitListener listener = holder.initListener;
                                if (listener != null) {
                                    listener.onSessionConnected(false, message);
                                }
                            }
                            break;
                        }
                        case 9: {
                            ListenerHolder holder = handler.holder;
                            // initializing is cleared before the listener is told, so code reached
                            // from onInitFinished sees it as false.
                            holder.initializing = false;
                            INetInitListener listener = holder.initListener;
                            if (listener != null) {
                                listener.onInitFinished();
                            }
                            break;
                        }
                        case 13: {
                            INetInitListener listener;
                            // A refresh is requested only for a successful job in state 1 with
                            // msgCode 100, and only when a listener is present.
                            if (data.result == 0 && data.state == 1 && data.msgCode == 100
                                    && (listener = handler.holder.initListener) != null) {
                                listener.onRequiredRefresh(2);
                            }
                            break;
                        }
                        case 3: {
                            if (handler.holder.initListener != null) {
                                // Mapping: result 1 with code 100 gives -1, with code 101 gives 2,
                                // and with any other code gives 0. Any other result gives 1 when
                                // updateType is 2, else 0. Example: result 0 with updateType 2
                                // reports 1.
                                int versionState = 0;
                                if (data.result == 1) {
                                    if (data.code == 100) {
                                        versionState = -1;
                                    } else if (data.code == 101) {
                                        versionState = 2;
                                    }
                                } else if (data.updateType == 2) {
                                    versionState = 1;
                                }
                                handler.holder.initListener.onAPIVersionState(versionState, data.versionInfo);
                            }
                            break;
                        }
                        case 4: {
                            INetInitListener listener = handler.holder.initListener;
                            Object payload;
                            if (listener != null && (payload = data.payload) != null) {
                                // State 4 carries a DownloadState payload whose fields are passed
                                // on. State 1 reports download state 2 with zero progress and an
                                // empty message.
                                if (data.state == 4) {
                                    JobVersionCheck.DownloadState downloadState = (JobVersionCheck.DownloadState) payload;
                                    listener.onUpdateDownloadState(downloadState.state, downloadState.progress,
                                            downloadState.total, downloadState.message);
                                } else if (data.state == 1) {
                                    listener.onUpdateDownloadState(2, 0, 0, "");
                                }
                            }
                            // State 3 sends message 4 with argument 2222 to the controller even
                            // when there is no listener or payload.
                            if (data.state == 3) {
                                JobController.getInstance().sendMessage(4, 2222, 0);
                            }
                            break;
                        }
                        case 5: {
                            INetInitListener listener = handler.holder.initListener;
                            if (listener != null) {
                                listener.onMasterLoadState(1);
                            }
                            break;
                        }
                    }
                }
            }

            // Only state 1, which finish() reports, advances the counter. When it equals the job
            // count, message 0 is sent once. abort() reports state 3, which does not count
            // here.
            if(jobData.state == 1){
                // The counter lives on the JobManager, so all jobs reporting to the same manager
                // share it.
                if(++jobManager.counter == jobManager.jobs.size()) {
                    jobManager.handler.sendEmptyMessage(0);
                }
            }
        }

    }

    /**
     * result 1 and the code are stored before notifyState, so listeners reached from it see them.
     * Unlike finish, this does not call onStop.
     */
    public void abort(int resultCode) {
        jobData.result = 1;
        jobData.code = resultCode;
        notifyState(3); 

        if(observer != null)
            observer.submit(jobData);
    }

    /**
     * Order matters: notifyState(1) may complete the manager's count, then the observer gets
     * jobData, and onStop runs last.
     */
    public void finish(int msgCode) {
        jobData.result = 0;
        jobData.msgCode = msgCode;                      
        notifyState(1); 

        logTrace(getClass().getSimpleName());

        if(observer != null)
            observer.submit(jobData);

        onStop();
    }

}

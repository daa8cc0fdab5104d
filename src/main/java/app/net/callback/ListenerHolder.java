package app.net.callback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.alarm.TradeNotifier;
import app.cache.storage.AppContextHolder;
import app.comm.packet.EventHandler;
import app.comm.packet.ServiceFacade;
import app.eldaren.result.ImportResult;
import app.job.JobController;
import app.openapi.service.process.AccountPwdChecker;

import com.meltenor.openapi.intrf.INetInitListener;
import com.meltenor.openapi.intrf.INetLoginListener;
import com.meltenor.openapi.intrf.INetLogoutListener;

/**
 * What SmartChampAPI holds for the host app: its activity, its listeners, the handler that brings
 * the results of background work to them on the main thread, and the start of the processes
 * (handleEvent: 1 start, 2 login, 3 logout).
 */
public class ListenerHolder implements Application.ActivityLifecycleCallbacks {

    /** A server index that setDevMode gave before the API started. */
    public static String devServerIndex;

    public Context context;
    public Activity activity;
    public Application application;
    public INetInitListener initListener;
    public INetLoginListener loginListener;
    public INetLogoutListener logoutListener;
    public JobResultHandler m_oProcessListener;
    public AccountPwdChecker accountPwdChecker;
    /** True while the start process runs. */
    public boolean initializing;

    /**
     * Hears the connection once it is up: a handshake done again on it (message 6, arg1 1) moves
     * the running job on (progress 11).
     */
    public EventHandler eventHandler = new EventHandler() {
        @Override
        public void onNetworkEvent(int eventCode) {
            if (eventCode == 1) {
                JobController.getInstance().sendMessage(14, 11, 0);
            }
        }
    };

    /** 85 a certificate import's result, 311 connect again, 312 end the connection. */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 85) {
                ImportResult result = (ImportResult) msg.obj;
                if (result.listener != null) {
                    result.listener.onImportResult(result.success, result.certData, result.message);
                }
            } else if (msg.what == 311) {
                handleEvent(1, 0, 0);
            } else if (msg.what == 312) {
                disconnect();
            }
        }
    };

    /** Makes what the processes need: the job runner's context and the trade notices. */
    public void startInit() {
        context = activity;
        JobController.getInstance().context = activity;
        TradeNotifier.sInstance = new TradeNotifier(activity);
        TradeNotifier.sInstance.handler = handler;
    }

    /** Starts the process of the type. */
    public void handleEvent(int type, int arg1, int arg2) {
        if (type == 1) {
            initializing = true;
        }
        JobController.getInstance().request(type, m_oProcessListener);
    }

    /** Closes the connection to the server. */
    public void disconnect() {
        if (ServiceFacade.core != null) {
            ServiceFacade.core.requestDisconnect(0);
        }
    }

    /** Dialogs of the library open on the activity in front. */
    @Override
    public void onActivityResumed(Activity activity) {
        AppContextHolder.context = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}

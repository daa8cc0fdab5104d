/*
 * Watches Wi-Fi signal, mobile signal and connectivity broadcasts, keeps the shared NetworkState
 * signal fields current, and drives reconnect decisions from a background thread. register creates
 * one shared instance and starts monitoring. Broadcasts, requestReconnect and tryRetry only arm a
 * countdown (retryCount) and flags. The NSRV thread spends that countdown comparing
 * NetworkMonitor.current with a fresh NetworkMonitor.getState reading, and when the comparison
 * calls for it, posts message 5 with a reason code to ServiceFacade.core.callbackHandler. The
 * static methods serialize on LOCK, while the thread and onReceive read and write the countdown
 * and flags without it.
 */
package app.comm.packet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.client.core.comm.notify.NotificationUpdater;
import app.client.core.comm.state.NetworkState;
import app.cache.storage.NetworkMonitor;

public class NetworkStateReceiver extends BroadcastReceiver implements Runnable {
    /**
     * register, unregister, tryRetry and requestReconnect all synchronize on this monitor, so the
     * singleton is created, torn down and armed by one caller at a time.
     */
    private static final String LOCK = "네트워크";
    /**
     * register sets the singleton and unregister clears it; the static helpers do nothing while it
     * is null.
     */
    public static NetworkStateReceiver instance = null;
    /**
     * register sets this to true after monitoring starts; tryRetry and requestReconnect ignore the
     * instance while it is false.
     */
    public boolean connected = false;
    public boolean registered = false;
    /**
     * This is the NSRV thread. unregister drops this reference and clears running, which ends run
     * at its next check.
     */
    public Thread thread = null;
    public boolean running = false;
    /**
     * Countdown of passes in run: broadcasts and requestReconnect set 30, markRetryPending sets
     * 50, each pass costs one decrement, and 0 means idle.
     */
    public int retryCount = 0;
    /**
     * markRetryPending sets this; it makes run send reason 1 even when its comparison finds no
     * change.
     */
    public boolean retryPending = false;
    /**
     * requestReconnect sets this unless a retry is pending; it lets run choose reason 2, 3 or 0
     * for networks that otherwise look unchanged.
     */
    public boolean reconnectRequested = false;
    public Context context = null;
    /**
     * Converts each signal update into NetworkState.gsmSignal and refreshes the notification every
     * time.
     */
    public PhoneStateListener signalListener = new PhoneStateListener() {
        public void onSignalStrengthsChanged(SignalStrength strength) {
            int signalDbm;
            if (strength.isGsm()) {
            	NetworkState.gsmSignal = strength.getGsmSignalStrength();
            } else {
                // The non-GSM path prefers a negative CDMA dBm, then a negative EV-DO dBm, and
                // otherwise uses 0, which is treated as no reading.
                if (strength.getCdmaDbm() < 0) {
                	signalDbm = strength.getCdmaDbm();
                } else if (strength.getEvdoDbm() < 0) {
                	signalDbm = strength.getEvdoDbm();
                } else {
                	signalDbm = 0;
                }
                
                if(signalDbm < 0)
                {
		            // Maps dBm onto the GSM scale by rounding (dBm + 113) / 2; for example, -93
		            // dBm gives 20 / 2 = 10, and -113 dBm gives 0.
		            NetworkState.gsmSignal = Math.round((signalDbm + 113.0F) / 2.0F);
                }
	            else{
	            	// A non-negative reading stores 99, the same value run checks together with
	            	// gsmAvailable to pick reason 7.
	            	NetworkState.gsmSignal = 99;
	            }
            }

            NotificationUpdater.update();
        }
    };

    /**
     * The singleton is created on first use and reused by repeated calls; startMonitoring returns
     * at once if the instance is already registered.
     */
    public static void register(Context appContext) {
        synchronized(LOCK) {
            if(instance == null) {
                instance = new NetworkStateReceiver();
            }

            instance.startMonitoring(appContext);
            instance.connected = true;
        }
    }

    /**
     * Stops the thread, unregisters the broadcast receiver, stops signal updates with a listen
     * mask of 0 and drops the instance, so a later register builds a new one; an instance that
     * never registered is only dropped.
     */
    public static void unregister(Context appContext) {
        synchronized(LOCK) {
            if(instance != null) {
                instance.connected = false;
                if(instance.connected) {
                    return;
                }

                NetworkStateReceiver receiver = instance;
                if(receiver.registered) {
                    receiver.context = null;
                    if(receiver.thread != null) {
                        // Clearing running, rather than interrupting, stops the thread, which
                        // notices at its next check.
                        receiver.running = false;
                        receiver.thread = null;
                    }

                    try {
                        // A failure here is only logged, so the telephony listener is still
                        // removed and the flags are still reset.
                        appContext.unregisterReceiver(receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TelephonyManager manager = (TelephonyManager)appContext.getSystemService("phone");
                    manager.listen(receiver.signalListener, 0);
                    receiver.registered = false;
                }

                instance = null;
            }

        }
    }

    /**
     * Returns true whenever a connected singleton exists. markRetryPending's own result is
     * ignored, so true comes back even before the thread is running.
     */
    public static boolean tryRetry() {
        synchronized(LOCK) {
            if(instance == null) {
                return false;
            } else if(!instance.connected) {
                return false;
            } else {
                instance.markRetryPending();
                return true;
            }
        }
    }

    /**
     * Counts the attempt only while the thread runs. When a retry is already pending, only the
     * count and notification change; an existing countdown is never shortened or extended.
     */
    public static void requestReconnect() {
        synchronized(LOCK) {
            if(instance != null) {
                if(instance.connected) {
                    if(instance.running) {
                        ++NetworkState.reconnectAttempts;
                        NotificationUpdater.update();
                        if(!instance.retryPending) {
                            instance.reconnectRequested = true;
                            if(instance.retryCount <= 0) {
                                instance.retryCount = 30;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The registered flag stops a second call from registering the receiver twice or starting a
     * second thread.
     */
    public void startMonitoring(Context appContext) {
        if(this.registered) {
            return;
        }
    	
    	// run only works through its countdown while the network type is -1, so any countdown
    	// armed while this stays 0 is cleared on the next tick.
    	NetworkState.networkType = 0;
    	
    	IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        
        appContext.registerReceiver(this, filter);
        TelephonyManager manager = (TelephonyManager)appContext.getSystemService("phone");
        // The char literal is the int 256, the signal-strengths listen flag, so signalListener
        // receives updates until unregister passes 0.
        manager.listen(this.signalListener, '\u0100');
        WifiManager wifiMgr = (WifiManager)appContext.getSystemService("wifi");
        if(wifiMgr != null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if(wifiInfo != null) {
            	// Seeds the Wi-Fi level before the first RSSI broadcast arrives;
            	// calculateSignalLevel with 10 levels gives 0 to 9.
            	NetworkState.wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 10);
            }
        }

        // context must be set before the thread starts, because run passes it to
        // NetworkMonitor.getState.
        this.context = appContext;
        this.thread = new Thread(this);
        this.thread.setName("NSRV");
        this.thread.start();
        this.registered = true;
    }

    /**
     * Delivered on the main thread. It only updates the signal fields and arms countdowns, leaving
     * every reconnect decision to run.
     */
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if(intentAction.equals("android.net.wifi.RSSI_CHANGED")) {
            int rssi = intent.getIntExtra("newRssi", 0);
            NetworkState.wifiLevel = WifiManager.calculateSignalLevel(rssi, 10);
            NotificationUpdater.update();
        } else if(intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
            // Type 0 is mobile data. Only the CONNECTED and DISCONNECTED states matter; other
            // states return without effect.
            if(networkInfo.getType() == 0) {
                if(networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    NotificationUpdater.update();
                    NetworkState currentNetwork = NetworkMonitor.current;
                    // wifiOnly is true when the last known state has Wi-Fi but not mobile. Losing
                    // mobile data in that case only marks a retry pending instead of arming the
                    // 30-pass countdown.
                    boolean wifiOnly = false;
                    if(currentNetwork != null) {
                        wifiOnly = !currentNetwork.mobile && currentNetwork.wifi;
                    }

                    if(wifiOnly && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    	if(!this.markRetryPending()) {
                    		return;
                    	}

                        return;
                    } else if(!this.running) {
                        return;
                    } else {
                        this.retryCount = 30;
                    }
                } else {
                    return;
                }
            } else if(networkInfo.getType() == 1 && (networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo.getState() == NetworkInfo.State.DISCONNECTED)) {
                NotificationUpdater.update();
                if(!this.running) {
                    return;
                }

                this.retryCount = 30;
            } else {
                return;
            }
        }

    }

    /**
     * Polls once per second. While a countdown is armed and NetworkState.networkType is -1, each
     * pass reads a fresh state and derives a reason. If a reason is found or a retry is pending,
     * the pass posts a message and clears the countdown and flags, which ends the passes.
     */
    public void run() {
        this.running = true;

        while(this.running) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(this.retryCount <= 0) {
                continue;
            }

            // Any network type other than -1 cancels the pending work without posting anything.
            if(NetworkState.networkType != -1) {
                this.retryCount = 0;
                this.retryPending = false;
                this.reconnectRequested = false;
                continue;
            }

            while(this.retryCount > 0) {
                --this.retryCount;
                // A null reading still consumes one pass, and the loop then proceeds without the
                // 100 ms pause.
                NetworkState nextNetwork = NetworkMonitor.getState(this.context);
                if(nextNetwork == null) {
                    continue;
                }

                if(!this.running) {
                    return;
                }

                boolean requested = this.reconnectRequested;
                NetworkState currentNetwork = NetworkMonitor.current;

                // -1 means no reconnect is needed, any other value is sent as the reconnect reason
                int reason;
                // Example: current Wi-Fi only, next Wi-Fi only, a request pending and gsmSignal 4
                // gives reason 2, while gsmSignal 99 with gsmAvailable gives 7. Current and next
                // both mobile with equal networkId, a request and wifiLevel 2 gives 3.
                if(currentNetwork != null) {
                    // Losing every link after having one posts no reason here, though a pending
                    // retry still sends reason 1.
                    if(!nextNetwork.mobile && !nextNetwork.wifi && (currentNetwork.mobile || currentNetwork.wifi)) {
                        reason = -1;
                    }
                    else if(!currentNetwork.mobile) {
                        if(currentNetwork.wifi) {
                            if(!nextNetwork.mobile) {
                                if(nextNetwork.wifi) {
                                    if(!requested || NetworkState.gsmSignal > 5) {
                                        if(NetworkState.gsmAvailable && NetworkState.gsmSignal == 99) {
                                            reason = 7;
                                        } else {
                                            reason = -1;
                                        }
                                    } else {
                                        reason = 2;
                                    }
                                } else {
                                    reason = 7;
                                }
                            } else {
                                reason = 5;
                            }
                        } else if(nextNetwork.wifi) {
                            reason = 6;
                        } else if(!nextNetwork.mobile) {
                            reason = -1;
                        } else {
                            reason = 5;
                        }
                    } else if(nextNetwork.mobile) {
                        // Any difference in networkId, including both being null, counts as a
                        // network change and gives reason 4.
                        if((currentNetwork.networkId == null && nextNetwork.networkId == null)
                                || (nextNetwork.networkId == null && currentNetwork.networkId != null)
                                || (currentNetwork.networkId == null && nextNetwork.networkId != null)
                                || !currentNetwork.networkId.equals(nextNetwork.networkId)) {
                            reason = 4;
                        } else if(requested) {
                            if(NetworkState.wifiLevel <= 3) {
                                reason = 3;
                            } else {
                                reason = 0;
                            }
                        } else {
                            reason = -1;
                        }
                    } else {
                        reason = 6;
                    }
                }
                else {
                    // Having no previous state at all is reported as reason 0.
                    reason = 0;
                }

                // Posting resets retryPending, reconnectRequested and the countdown, so one
                // countdown yields at most one message.
                if(reason != -1 || this.retryPending) {
                    if(reason != -1) {
                        String message = " NetStateReceive run 통신 재접속 필요 : " + reason;
                        
                        ConnectionManager manager = ServiceFacade.core;
                        if(manager != null) {
                            Handler handler = manager.callbackHandler;
                            if(handler != null) {
                                // Message 5 carries the reason in arg1.
                                handler.sendMessage(handler.obtainMessage(5, reason, 0));
                            }
                        }
                    } else if(this.retryPending) {
                        String message = " NetStateReceive run 통신 재접속 필요   (통신 단절에 의해): " + reason;

                        ConnectionManager manager = ServiceFacade.core;
                        if(manager != null) {
                            // A pending retry with no detected change is reported as reason 1.
                            reason = 1;
                            Handler handler = manager.callbackHandler;
                            if(handler != null) {
                                handler.sendMessage(handler.obtainMessage(5, reason, 0));
                            }
                        }
                    }

                    this.retryPending = false;
                    this.reconnectRequested = false;
                    this.retryCount = 0;
                }

                try {
                    // Spaces passes about 100 ms apart when readings succeed, so a 30-pass
                    // countdown with no message spans roughly three seconds.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns false while the thread is not running. Otherwise it flags the retry and arms a
     * 50-pass countdown, unless a countdown is already running, which is left as is.
     */
    public final boolean markRetryPending()
    {
    	if(!this.running) {
            return false;
    	}
    	
    	int retryForMobile = 50;
    	
        this.retryPending = true;
        if(this.retryCount > 0) {
            return true;
        }
        this.retryCount = retryForMobile;
        
        return true;
    }
}

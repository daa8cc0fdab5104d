/*
 * Gives a host Android app one static entry point for connecting, logging in, listing accounts,
 * managing certificates and querying the item master. initOpenAPI builds the shared instance and
 * rebuilds the process-wide singletons (preferences, storage helper, job controller and manager,
 * login constants, account manager, item cache, real-time data manager), then calls startInit;
 * releaseOpenAPI unwinds that state and clears the instance so initialisation can run again.
 * Between those calls, login and logout put a LoginUser into SessionCache and ask JobController
 * for job 2 or 3, with results coming back through the JobResultHandler and the listeners kept in
 * the ListenerHolder base. Certificate import, export, deletion and number requests each run on a
 * new thread with a progress dialog and the shared handler. encryptData and decrpytData give empty
 * results without an instance, and setDevMode is ignored once one exists.
 */
package com.meltenor.openapi.proc;

import app.openapi.core.cert.CertDeleteTask;
import app.openapi.core.cert.CertExportTask;
import app.eldaren.CertHelper;
import app.openapi.core.cert.EldaRenNumberTask;
import app.eldaren.EldaRenTask;
import app.openapi.core.cert.CryptoUtil;
import app.openapi.core.data.AccountManager;
import app.ConfigStore;
import app.openapi.core.data.item.BaseItem;
import app.openapi.core.data.item.CodeItem;
import app.itemmaster.ItemCache;
import app.itemmaster.OptionItem;
import app.itemmaster.OverseasItem;
import app.client.core.config.login.LoginUser;
import app.client.core.config.login.LoginConstants;
import app.openapi.core.network.RealDataManager;
import app.openapi.core.network.packet.ConnectionConfig;
import app.comm.packet.NetworkStateReceiver;
import app.comm.packet.ServiceFacade;
import app.cache.storage.AppContextHolder;
import app.cache.storage.ConfigPrefs;
import app.openapi.core.util.DeviceInfo;
import app.cache.storage.AppProgressDialog;
import app.cache.storage.StorageHelper;
import app.job.base.JobManager;
import app.job.JobController;
import app.job.base.SessionCache;
import app.openapi.service.process.AccountPwdChecker;
import app.openapi.service.process.AccountPwdDismissListener;
import app.net.callback.JobResultHandler;
import app.eldaren.LicenseManager;
import app.net.callback.ListenerHolder;
import app.asn1.CertException;
import app.pki.cert.CertLibrary;
import app.pki.cert.CertListLoader;
import app.asn1.DistinguishedName;
import app.pki.cert.ExtensionValue;
import app.asn1.MessageRegistry;
import app.pki.cert.TbsCertificate;
import app.pki.cert.UserCert;
import app.support.lang.util.RandomStringUtil;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import logging.android.logcat.core.LogConfig;
import app.logging.LogcatThread;

import com.meltenor.openapi.intrf.IAccountPwdCheckListener;
import com.meltenor.openapi.intrf.ICertDeleteListener;
import com.meltenor.openapi.intrf.ICertExportListener;
import com.meltenor.openapi.intrf.IEldaRenListener;
import com.meltenor.openapi.intrf.INetInitListener;
import com.meltenor.openapi.intrf.INetLoginListener;
import com.meltenor.openapi.intrf.INetLogoutListener;
import com.meltenor.smartchamp.openapi.R;
import com.lumensoft.ks.KSNative;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Extends ListenerHolder, which supplies the activity, application, handler, listener fields,
 * handleEvent and startInit used here; because the instance is passed to
 * registerActivityLifecycleCallbacks, that base type must implement
 * Application.ActivityLifecycleCallbacks.
 */
public class SmartChampAPI extends ListenerHolder {

    /**
     * The one live instance: set near the start of initOpenAPI and cleared only at the end of
     * releaseOpenAPI, so while it is non-null a second initOpenAPI does nothing.
     */
    public static SmartChampAPI instance;

    /**
     * Rebuilds all library state around the given activity in a fixed order: preferences before
     * StorageHelper and the job singletons, the server index before logging and LoginConstants,
     * device facts before the ConfigStore header values that copy them, and RealDataManager with
     * its handler before startInit is called at the very end.
     */
    public static void initOpenAPI(Activity mainActivity) {

        // A null activity stops setup before any shared state or the instance is touched.
        if (mainActivity == null) {
            Toast.makeText(mainActivity, "Activity \ucd08\uae30\ud654\ub97c \uba3c\uc800 \ud558\uc138\uc694.", Toast.LENGTH_LONG).show();
            return;
        }

        // Repeated calls are ignored until releaseOpenAPI clears the instance, so switching
        // activities requires a release first.
        if (instance != null)
            return;

        // The instance is published before the rest of setup runs, so if a later step throws, the
        // half-built instance stays set and further initOpenAPI calls return early until
        // releaseOpenAPI runs.
        SmartChampAPI openapi = new SmartChampAPI();
        instance = openapi;

        Application application = mainActivity.getApplication();
        openapi.application = application;
        openapi.activity = mainActivity;
        // Registering on the Application means the callbacks see every activity of the app, not
        // only mainActivity; releaseOpenAPI unregisters them and nulls the application field.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(openapi);
        }
        // AppContextHolder.context is the context later used by logging setup, checkAccPwd and the
        // certificate import, export and delete methods.
        AppContextHolder.context = mainActivity;

        // The parameter map from any earlier run is emptied and replaced by a fresh one, so no
        // header value from a previous session survives re-initialisation.
        HashMap<?, ?> params = ConfigStore.params;
        if (params != null) {
            params.clear();
            ConfigStore.params = null;
        }
        ConfigStore.params = new HashMap<>();

        // Write default values for settings that have never been stored
        if (ConfigPrefs.prefs == null) {
            // Preferences are opened only once per process; when ConfigPrefs.prefs is already set,
            // none of the default writes below run.
            ConfigPrefs.prefs = openapi.activity.getSharedPreferences("openapi_config", Context.MODE_PRIVATE);
            // Each key is written only when it is missing from the stored map, so a user's choice
            // is kept: a stored common.auto_login of "0" stays "0", while a first run gets "1".
            Map<String, ?> all = ConfigPrefs.prefs.getAll();
            if (all != null) {
                if (all.get("common.keep_cert_login") == null) {
                    // Some keys are stored as booleans and others as the strings "0" or "1"; code
                    // that reads or changes a key must keep the type written here.
                    ConfigPrefs.putBoolean("common.keep_cert_login", true);
                }
                if (all.get("common.auto_login") == null) {
                    ConfigPrefs.putString("common.auto_login", "1");
                }
                if (all.get("common.auto_relogin") == null) {
                    ConfigPrefs.putString("common.auto_relogin", "1");
                }
                if (all.get("common.fingerprint_use") == null) {
                    ConfigPrefs.putString("common.fingerprint_use", "0");
                }
                if (all.get("alrim.chegyul") == null) {
                    ConfigPrefs.putString("alrim.chegyul", "1");
                }
                if (all.get("alrim.chegyul.time") == null) {
                    ConfigPrefs.putString("alrim.chegyul.time", "3");
                }
                if (all.get("common.auto_vaccine") == null) {
                    ConfigPrefs.putString("common.auto_vaccine", "1");
                }
                if (all.get("common.real_receive") == null) {
                    ConfigPrefs.putString("common.real_receive", "1");
                }
                if (all.get("common.hogarevcolor") == null) {
                    ConfigPrefs.putBoolean("common.hogarevcolor", true);
                }
                if (all.get("common.font") == null) {
                    ConfigPrefs.putBoolean("common.font", false);
                }
                if (all.get("common.keep_pwd") == null) {
                    ConfigPrefs.putString("common.keep_pwd", "1");
                }
                if (all.get("common.keep_light") == null) {
                    ConfigPrefs.putString("common.keep_light", "1");
                }
                if (all.get("common.ipo.popup") == null) {
                    ConfigPrefs.putString("common.ipo.popup", "1");
                }
                if (all.get("common.marketstatus") == null) {
                    ConfigPrefs.putString("common.marketstatus", "1");
                }
                if (all.get("order.confirm") == null) {
                    ConfigPrefs.putString("order.confirm", "1");
                }
                if (all.get("order.horizon_mode") == null) {
                    ConfigPrefs.putString("order.horizon_mode", "1");
                }
                if (all.get("maemae.order_keypad") == null) {
                    ConfigPrefs.putString("maemae.order_keypad", "1");
                }
                // etc.lockscreen.use and etc.notisise.use default to boolean false, unlike the
                // common.* switches, which use the string "0" for off.
                if (all.get("etc.lockscreen.use") == null) {
                    ConfigPrefs.putBoolean("etc.lockscreen.use", false);
                }
                if (all.get("login.input.saveid") == null) {
                    ConfigPrefs.putString("login.input.saveid", "1");
                }
                if (all.get("common.multion_enable") == null) {
                    ConfigPrefs.putString("common.multion_enable", "0");
                }
                if (all.get("common.multion_alrim") == null) {
                    ConfigPrefs.putString("common.multion_alrim", "1");
                }
                if (all.get("common.pushservice") == null) {
                    ConfigPrefs.putString("common.pushservice", "0");
                }
                if (all.get("common.arlimvibrate") == null) {
                    ConfigPrefs.putString("common.arlimvibrate", "1");
                }
                if (all.get("common.arlimmultipop") == null) {
                    ConfigPrefs.putString("common.arlimmultipop", "0");
                }
                if (all.get("common.arlimsound") == null) {
                    ConfigPrefs.putString("common.arlimsound", "0");
                }
                if (all.get("common.arlimstatusbar2") == null) {
                    ConfigPrefs.putString("common.arlimstatusbar2", "1");
                }
                if (all.get("common.mtson_alrimrecv") == null) {
                    ConfigPrefs.putString("common.mtson_alrimrecv", "1");
                }
                if (all.get("common.notice") == null) {
                    ConfigPrefs.putString("common.notice", "1");
                }
                if (all.get("common.itemdeclared") == null) {
                    ConfigPrefs.putString("common.itemdeclared", "0");
                }
                if (all.get("common.alarmorderpush") == null) {
                    ConfigPrefs.putString("common.alarmorderpush", "0");
                }
                if (all.get("etc.notisise.use") == null) {
                    ConfigPrefs.putBoolean("etc.notisise.use", false);
                }
                if (all.get("alrim.vibrator") == null) {
                    ConfigPrefs.putBoolean("alrim.vibrator", true);
                }
            }
        }

        // StorageHelper is recreated on every initialisation so that it is bound to the current
        // activity.
        StorageHelper.instance = null;
        StorageHelper.instance = new StorageHelper(openapi.activity);

        // The controller singleton is dropped and any running JobManager is stopped before both
        // are recreated, so no job started under an earlier activity keeps running in the old
        // manager.
        JobController.instance = null;
        JobManager jobService = JobManager.instance;
        if (jobService != null) {
            jobService.stop();
            JobManager.instance = null;
        }
        // getInstance builds a fresh controller here because the instance was just cleared; it
        // gets the current activity, a currentJob of -1 and no listener until a request passes one
        // in.
        JobController processManager = JobController.getInstance();
        processManager.context = openapi.activity;
        processManager.currentJob = -1;
        processManager.listener = null;
        if (JobManager.instance == null) {
            JobManager.instance = new JobManager(openapi.activity);
        }

        // This handler is the listener passed to every JobController.request made by loginUser and
        // logoutUser; it is built around this instance.
        openapi.m_oProcessListener = new JobResultHandler(openapi);

        // A changed server index invalidates the stored login data
        if (!TextUtils.isEmpty(ListenerHolder.devServerIndex)) {
            // The stored index defaults to "1"; when the dev index differs, the saved user id,
            // password date and time and stored certificate password are blanked before the new
            // index is saved. Example: stored "1", dev index "2" clears those values and stores
            // "2".
            if (!ConfigPrefs.getString("server.index.key", "1").equals(ListenerHolder.devServerIndex)) {
                ConfigPrefs.saveUserId("");
                ConfigPrefs.putString("login.pwd.date", "");
                ConfigPrefs.putString("login.pwd.time", "");
                ConfigPrefs.putString("login.cert.pwd.aes", "");
                ConfigPrefs.putString("server.index.key", ListenerHolder.devServerIndex);
            }
            // The dev index is consumed once, so a later initOpenAPI without a new setDevMode
            // keeps the stored index.
            ListenerHolder.devServerIndex = null;
        }
        // Index "1" gives serverMode "0" and switches on debug logcat output; any other index
        // gives serverMode "1" and leaves logging as it was.
        String serverIndex = ConfigPrefs.getString("server.index.key", "1");
        LoginConstants.serverMode = "1".equals(serverIndex) ? "0" : "1";
        if ("1".equals(serverIndex)) {
            // The log tag is the package name read through AppContextHolder.context, which is why
            // that assignment comes earlier in this method.
            Context appContext = AppContextHolder.context;
            DeviceInfo.logEnabled = true;
            LogConfig.setTag(appContext.getPackageName());
            LogConfig.setLevel(LogcatThread.Level.Debug);
            LogcatThread.init();
            LogConfig.commit();
        }

        // LoginConstants is recreated after serverMode has been chosen.
        LoginConstants.instance = null;
        LoginConstants.instance = new LoginConstants();

        // Device facts are gathered once per process; initialized keeps later initOpenAPI calls
        // from repeating these lookups and from overwriting the values.
        if (!DeviceInfo.initialized) {
            DeviceInfo.model = Build.MODEL;
            DeviceInfo.osVersion = Build.VERSION.RELEASE;
            DeviceInfo.sdkInt = Build.VERSION.SDK_INT;
            DeviceInfo.androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
            // API 26 to 28 use Build.getSerial, API 29 and above get the fixed text Above29
            // instead of a serial, and older versions read Build.SERIAL.
            if (DeviceInfo.sdkInt >= 26 && DeviceInfo.sdkInt < 29) {
                // Without the phone-state permission the serial is refused; it then stays unknown.
                try {
                    DeviceInfo.terminalNo = String.valueOf(Build.getSerial());
                } catch (SecurityException e) {
                    DeviceInfo.terminalNo = "unknown";
                }
            } else if (DeviceInfo.sdkInt >= 29) {
                DeviceInfo.terminalNo = "Above29";
            } else {
                DeviceInfo.terminalNo = String.valueOf(Build.SERIAL);
            }
            DeviceInfo.phoneNumber = "";
            DeviceInfo.phoneNumberId = "";
            // With no telephony service the phone fields stay as the empty strings set just above
            // and deviceId is left for the null check below.
            TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getSystemService("phone");
            if (telephonyManager != null) {
                String lineNumber = null;
                // Any one of the three permissions is enough to try reading the line number;
                // without all of them lineNumber stays null and the terminal-number fallback is
                // used.
                if (ActivityCompat.checkSelfPermission(mainActivity, "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(mainActivity, "android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(mainActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    lineNumber = telephonyManager.getLine1Number();
                }
                if (lineNumber != null && !lineNumber.equals("")) {
                    // A number with the +82 prefix gets a leading 0 instead, e.g. +821012345678
                    // becomes 01012345678 with id P01012345678; any other number only loses its
                    // plus signs.
                    if (lineNumber.startsWith("+82")) {
                        DeviceInfo.phoneNumber = "0" + lineNumber.substring(3);
                        DeviceInfo.phoneNumberId = "P" + DeviceInfo.phoneNumber;
                    } else {
                        DeviceInfo.phoneNumber = lineNumber.replaceAll("[+]", "");
                        DeviceInfo.phoneNumberId = "P" + DeviceInfo.phoneNumber;
                    }
                } else {
                    // Without a line number the terminal number stands in for it
                    if (DeviceInfo.terminalNo == null) {
                        DeviceInfo.phoneNumber = "";
                    } else if (DeviceInfo.terminalNo.length() < 12) {
                        DeviceInfo.phoneNumber = DeviceInfo.terminalNo;
                    } else {
                        // A terminal number of 12 or more characters is cut to its first 12, e.g.
                        // a 16-character serial keeps characters 0 to 11, while Above29 or unknown
                        // is used whole; unlike the line-number case, no P prefix is added to the
                        // id.
                        DeviceInfo.phoneNumber = DeviceInfo.terminalNo.substring(0, 12);
                    }
                    DeviceInfo.phoneNumberId = DeviceInfo.phoneNumber;
                }
                telephonyManager.getSimState();
                // From API 29 the device id comes from RandomStringUtil.generate instead of the
                // telephony service, and since this block runs once per process it is produced
                // anew in each process.
                if (Build.VERSION.SDK_INT >= 29) {
                    DeviceInfo.deviceId = RandomStringUtil.generate(16, 3);
                } else {
                    // Without the phone-state permission the device id is refused, and stays empty.
                    try {
                        DeviceInfo.deviceId = telephonyManager.getDeviceId();
                    } catch (SecurityException e) {
                        DeviceInfo.deviceId = null;
                    }
                }
                telephonyManager.getSimOperatorName();
            }
            // Every phone and device field is forced to a non-null string, so the ConfigStore
            // values copied from them further down never hold null.
            if (DeviceInfo.phoneNumber == null) {
                DeviceInfo.phoneNumber = "";
            }
            if (DeviceInfo.phoneNumberId == null) {
                DeviceInfo.phoneNumberId = "";
            }
            if (DeviceInfo.deviceId == null) {
                DeviceInfo.deviceId = "";
            }

            // Twelve zeros stay as the MAC value when there is no wlan0 interface, when it has no
            // hardware address, or when enumeration throws.
            String macAddress = "000000000000";
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    // The loop stops at the first wlan0 interface whether or not it reports an
                    // address.
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        break;
                    }
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < hardwareAddress.length; i++) {
                        // Each byte becomes two upper-case hex digits with no separator; for
                        // example bytes 0x0A and 0xFF give 0AFF, since a negative byte is
                        // formatted as its unsigned value.
                        builder.append(String.format("%02X", hardwareAddress[i]));
                    }
                    macAddress = builder.toString();
                    break;
                }
            } catch (Exception e) {
            }
            DeviceInfo.macAddress = macAddress;

            String packageName = mainActivity.getApplicationInfo().packageName;
            DeviceInfo.appInfo = DeviceInfo.loadAppInfo(mainActivity);
            try {
                // The version name is split on dots into major, minor and patch, e.g. 2.1.3 gives
                // 2, 1 and 3, and 2.1 gives patch 0; a name with no second part sets major, then
                // throws on the missing minor, and the remaining fields keep their previous
                // values.
                DeviceInfo.apiVersionName = mainActivity.getResources().getString(R.string.open_api_version_name);
                String[] versionParts = DeviceInfo.apiVersionName.split("\\.");
                mainActivity.getResources().getInteger(R.integer.open_api_version_code);
                if (versionParts.length > 0) {
                    DeviceInfo.majorVersion = Integer.parseInt(versionParts[0]);
                    DeviceInfo.minorVersion = Integer.parseInt(versionParts[1]);
                    if (versionParts.length > 2) {
                        DeviceInfo.patchVersion = Integer.parseInt(versionParts[2]);
                    } else {
                        DeviceInfo.patchVersion = 0;
                    }
                }
            } catch (Exception e) {
            }
            // Every API level from 14 upwards turns legacySocket off; on older levels it keeps its
            // prior value.
            if (Build.VERSION.SDK_INT >= 14) {
                ConnectionConfig.legacySocket = false;
            }
            // initialized is set even when the version parse failed, so a bad version name is not
            // read again in this process.
            DeviceInfo.initialized = true;
        }

        // The old account list is emptied before a new AccountManager replaces it, so
        // getAccountList never reports accounts from a previous session.
        ServiceFacade.core = null;
        AccountManager accountManager = AccountManager.instance;
        if (accountManager != null) {
            accountManager.accounts.removeAllElements();
            AccountManager.instance = null;
        }
        AccountManager.instance = new AccountManager();

        // The item master is cleared and rebuilt around the current activity; the code-list
        // getters below read the static lists held by ItemCache.
        if (ItemCache.instance != null) {
            ItemCache.clear();
        }
        ItemCache.instance = new ItemCache(openapi.activity);

        // The receiver is registered with mainActivity and unregistered in releaseOpenAPI with the
        // same stored activity.
        NetworkStateReceiver.register(mainActivity);

        if (CertLibrary.init(openapi.activity) != -3700) {
            CertLibrary.instance = null;
            KSNative.a();
        }

        // These header values are copied from the device facts gathered above, so this block must
        // stay after that step.
        ConfigStore.put("&SCREEN_NO", "OPEN");
        ConfigStore.put("&PHONE_NUMBER", DeviceInfo.phoneNumber);
        ConfigStore.put("&PHONE_NUMBER_PACKET", DeviceInfo.getPhoneNumberPacket());
        ConfigStore.put("&MEDIA_CODE", "480");
        ConfigStore.put("&MEDIA_CODE_CONN", "480");
        ConfigStore.put("&API_VERSION", DeviceInfo.getApiVersion());
        ConfigStore.put("&DEVICE_MODEL", DeviceInfo.model);
        ConfigStore.put("&OS_TYPE", "2");
        ConfigStore.put("&OS_VERSION", DeviceInfo.osVersion);
        ConfigStore.put("&MAC_ADDRESS", DeviceInfo.getMacAddress());
        ConfigStore.put("&PRDT_UQNO", DeviceInfo.androidId);
        ConfigStore.put("&TERMINAL_NO", DeviceInfo.terminalNo);
        // &TEST_MODE is set only when the patch number is above zero: version 2.1.3 sets it, while
        // 2.1 or 2.1.0 does not.
        if (DeviceInfo.patchVersion > 0) {
            ConfigStore.put("&TEST_MODE", "1");
        }
        // The overseas quote flag starts at N for each of the six exchange codes.
        ConfigStore.put("OVERSEA_SISE_YN_NYS", "N");
        ConfigStore.put("OVERSEA_SISE_YN_AMX", "N");
        ConfigStore.put("OVERSEA_SISE_YN_NAS", "N");
        ConfigStore.put("OVERSEA_SISE_YN_SHS", "N");
        ConfigStore.put("OVERSEA_SISE_YN_SZS", "N");
        ConfigStore.put("OVERSEA_SISE_YN_HKS", "N");

        // The new RealDataManager gets the ListenerHolder handler; releaseOpenAPI clears that
        // handler and the receiver before dropping the manager.
        Context context = openapi.activity;
        Handler handler = openapi.handler;
        RealDataManager.instance = null;
        RealDataManager.instance = new RealDataManager(context);
        RealDataManager.instance.handler = handler;

        // startInit comes from ListenerHolder and runs only after every singleton above exists.
        openapi.startInit();
    }

    /**
     * Tears down roughly in reverse: the host listeners are cleared first, so results arriving
     * during teardown find no host listener, then the receiver, job controller, session,
     * connection, item cache, parameters, queued handler messages, password checker, real-time
     * manager and lifecycle callbacks; the instance is cleared last.
     */
    public static void releaseOpenAPI() {
        SmartChampAPI api = instance;
        if (api == null)
            return;

        api.initListener = null;
        api.loginListener = null;
        api.logoutListener = null;
        NetworkStateReceiver.unregister(api.activity);

        JobController processManager = JobController.instance;
        if (processManager != null) {
            processManager.listener = null;
            JobController.instance = null;
        }
        if (SessionCache.getInstance() != null) {
            SessionCache.getInstance().clear();
        }
        // A failure in disconnect or in stopping the service is only printed, so the rest of the
        // teardown still runs.
        try {
            api.disconnect();
            ServiceFacade.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ItemCache.clear();

        HashMap<?, ?> params = ConfigStore.params;
        if (params != null) {
            params.clear();
            ConfigStore.params = null;
        }

        // Queued handler messages 55, 310 and 312 are removed so they are not handled after
        // release.
        api.handler.removeMessages(55);
        api.handler.removeMessages(310);
        api.handler.removeMessages(312);

        // The checker's dialog is closed and its transaction released before the checker is
        // dropped, so the next checkAccPwd call builds a new checker.
        AccountPwdChecker checker = api.accountPwdChecker;
        if (checker != null) {
            checker.dismissProgress();
            SmartChampTran tran = checker.tran;
            if (tran != null) {
                tran.clearInstance();
                checker.tran = null;
            }
            checker.listener = null;
            api.accountPwdChecker = null;
        }

        // The real-time manager loses its receiver and handler before it is handed to
        // ServiceFacade.dispatchAll and the instance is dropped.
        RealDataManager realDataManager = RealDataManager.instance;
        if (realDataManager != null) {
            realDataManager.receiver = null;
            realDataManager.handler = null;
            ServiceFacade.dispatchAll(realDataManager);
            RealDataManager.instance = null;
        }

        Application application = api.application;
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(api);
            api.application = null;
        }
        // With the instance cleared, initOpenAPI accepts a new call, setDevMode takes effect
        // again, and encryptData and decrpytData return empty results.
        instance = null;
    }

    public static SmartChampAPI getInstance() {
        return instance;
    }

    /**
     * Returns an empty string, not null, when no instance exists; otherwise the work is done by
     * CryptoUtil.encrypt.
     */
    public static String encryptData(byte[] data) {
        if (instance == null) {
            return "";
        }
        return CryptoUtil.encrypt(data);
    }

    /**
     * Returns null when no instance exists; otherwise decryption is done by
     * LicenseManager.decryptToBytes.
     */
    public static byte[] decrpytData(String data) {
        if (instance == null) {
            return null;
        }
        return LicenseManager.decryptToBytes(data);
    }

    /**
     * Takes effect only before initOpenAPI; that method compares the index with the stored one,
     * clears the saved login data if they differ and then consumes it.
     */
    public static void setDevMode(String serverIndex) {
        if (instance != null) {
            return;
        }
        ListenerHolder.devServerIndex = serverIndex;
    }

    /**
     * Holds the resource version name read during the first initOpenAPI of the process.
     */
    public String getAPIVersion() {
        return DeviceInfo.apiVersionName;
    }

    /**
     * Stored in the ListenerHolder base field, which releaseOpenAPI sets back to null.
     */
    public void setInitListener(INetInitListener initListener) {
        super.initListener = initListener;
    }

    /**
     * Used by both loginUser overloads for validation failures and onLoginStarted; releaseOpenAPI
     * clears it.
     */
    public void setLoginListener(INetLoginListener loginListener) {
        super.loginListener = loginListener;
    }

    /**
     * Stored in the base class; releaseOpenAPI clears it along with the init and login listeners.
     */
    public void setLogoutListener(INetLogoutListener logoutListener) {
        super.logoutListener = logoutListener;
    }

    /**
     * Raises event 1 through the ListenerHolder handleEvent before asking ServiceFacade to start.
     */
    public void startConnect() {
        handleEvent(1, 0, 0);
        ServiceFacade.start(true, false);
    }

    /**
     * Checks the fields in order (id, password, corporate code), and the first one that
     * AppContextHolder.isEmpty reports as empty ends the call with onLoginResult(false, message)
     * and no job. An empty certificate password is allowed and selects login type 2.
     */
    public void loginUser(String userId, String userPwd, String certPwd, String corpCode) {
        if (AppContextHolder.isEmpty(userId)) {
            if (loginListener != null) {
                loginListener.onLoginResult(false,
                        "\uc544\uc774\ub514\uac00 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
            }
        } else if (AppContextHolder.isEmpty(userPwd)) {
            if (loginListener != null) {
                loginListener.onLoginResult(false,
                        "\uc544\uc774\ub514 \ube44\ubc00\ubc88\ud638\uac00 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
            }
        } else if (AppContextHolder.isEmpty(corpCode)) {
            if (loginListener != null) {
                loginListener.onLoginResult(false,
                        "\uc81c\ud734\uc0ac \ucf54\ub4dc\uac00 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
            }
        } else {
            // The user id, the AES-encrypted password, the certificate password and the corporate
            // code are all saved before the login job is requested.
            ConfigPrefs.saveUserId(userId);
            String encryptedPwd;
            if (!userPwd.equals("")) {
                encryptedPwd = LicenseManager.encryptAes(userPwd, "PLACEHOLDER_ENCRYPTION_KEY");
            } else {
                encryptedPwd = userPwd;
            }
            ConfigPrefs.putString("login.session.userpwd", encryptedPwd);
            ConfigPrefs.saveCertPassword(certPwd);
            ConfigStore.put("&OPENAPI_CORPCODE", corpCode);
            LoginUser loginData = new LoginUser();
            loginData.id = userId;
            loginData.userName = "";
            loginData.password = userPwd;
            loginData.accountNo = "";
            loginData.accountPwd = "";
            loginData.signKeyPwd = certPwd;
            loginData.certDn = "";
            // An empty certificate password gives login type 2 with certType -1; any other value
            // gives type 3 with certType 0.
            if (TextUtils.isEmpty(certPwd)) {
                loginData.loginType = 2;
                loginData.certType = -1;
            } else {
                loginData.loginType = 3;
                loginData.certType = 0;
            }
            // The session is cleared before LOGIN_DATA is stored, so it holds only this login;
            // onLoginStarted is called right after job 2 is requested, before any result comes
            // back.
            SessionCache.getInstance().clear();
            SessionCache.getInstance().put("LOGIN_DATA", loginData);
            JobController.getInstance().request(2, m_oProcessListener);
            if (loginListener != null) {
                loginListener.onLoginStarted();
            }
        }
    }

    /**
     * Certificate-only login: the DN is saved AES-encrypted under login.cert.dn, id and password
     * stay empty, and the request always uses login type 3 with certType 1, which sets it apart
     * from the id path's certType 0.
     */
    public void loginUser(String certDn, String certPwd, String corpCode) {
        if (AppContextHolder.isEmpty(certDn)) {
            if (loginListener != null) {
                loginListener.onLoginResult(false,
                        "\uacf5\ub3d9\uc778\uc99d\uc11c DN\uc774 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
            }
        } else if (AppContextHolder.isEmpty(certPwd)) {
            if (loginListener != null) {
                loginListener.onLoginResult(false,
                        "\uacf5\ub3d9\uc778\uc99d\uc11c \ube44\ubc00\ubc88\ud638\uac00 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
            }
        } else if (AppContextHolder.isEmpty(corpCode)) {
            if (loginListener != null) {
                loginListener.onLoginResult(false,
                        "\uc81c\ud734\uc0ac \ucf54\ub4dc\uac00 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
            }
        } else {
            String encryptedDn;
            if (!certDn.equals("")) {
                encryptedDn = LicenseManager.encryptAes(certDn, "PLACEHOLDER_ENCRYPTION_KEY");
            } else {
                encryptedDn = certDn;
            }
            ConfigPrefs.putString("login.cert.dn", encryptedDn);
            ConfigPrefs.saveCertPassword(certPwd);
            ConfigStore.put("&OPENAPI_CORPCODE", corpCode);
            LoginUser loginData = new LoginUser();
            loginData.id = "";
            loginData.userName = "";
            loginData.password = "";
            loginData.accountNo = "";
            loginData.accountPwd = "";
            loginData.certDn = certDn;
            loginData.signKeyPwd = certPwd;
            loginData.loginType = 3;
            loginData.certType = 1;
            SessionCache.getInstance().clear();
            SessionCache.getInstance().put("LOGIN_DATA", loginData);
            JobController.getInstance().request(2, m_oProcessListener);
            if (loginListener != null) {
                loginListener.onLoginStarted();
            }
        }
    }

    /**
     * Clears the session and the corporate code and then requests job 3; no host listener is
     * called directly here.
     */
    public void logoutUser() {
        SessionCache.getInstance().clear();
        ConfigStore.put("&OPENAPI_CORPCODE", "");
        JobController.getInstance().request(3, m_oProcessListener);
    }

    /**
     * Creates the checker and its spinner dialog on first use and reuses both afterwards, while
     * the listener field is overwritten on every call. The account number and password go into
     * InRec1 of the checker's transaction; a negative requestData return closes the dialog and
     * reports failure with the account number at once.
     */
    public void checkAccPwd(String accountNo, String accountPwd, IAccountPwdCheckListener listener) {
        if (accountPwdChecker == null) {
            accountPwdChecker = new AccountPwdChecker(AppContextHolder.context);
        }
        AccountPwdChecker checker = accountPwdChecker;
        checker.listener = listener;
        if (checker.progressDialog == null) {
            checker.progressDialog = new ProgressDialog(AppContextHolder.context);
            checker.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            checker.progressDialog.setIndeterminate(true);
            checker.progressDialog.setMessage("\uacc4\uc88c \ube44\ubc00\ubc88\ud638 \ud655\uc778 \uc911");
            checker.progressDialog.setOnDismissListener(new AccountPwdDismissListener(checker));
        }
        // show is skipped while the dialog is already visible, so repeated calls do not open a
        // second dialog.
        if (!checker.progressDialog.isShowing()) {
            checker.progressDialog.show();
        }
        checker.accountNo = accountNo;
        checker.tran.setDataValue("InRec1", "ACNO", 0, accountNo);
        checker.tran.setDataValue("InRec1", "AC_PWD", 0, accountPwd);
        if (checker.tran.requestData() < 0) {
            checker.dismissProgress();
            checker.notifyResult(false, accountNo, "\uc870\ud68c \ud638\ucd9c \uc624\ub958");
        }
    }

    public String getLoginUserID() {
        return ConfigPrefs.getUserId();
    }

    /**
     * Turns the stored type text into an int: "1", "2" and "3" map to themselves, and anything
     * else, null included, gives 0.
     */
    public int getLoginType() {
        String loginType = LoginConstants.getLoginType();
        if ("3".equals(loginType)) {
            return 3;
        } else if ("2".equals(loginType)) {
            return 2;
        } else if ("1".equals(loginType)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns account numbers in AccountManager order; an empty account list gives an empty
     * ArrayList.
     */
    public ArrayList<String> getAccountList() {
        ArrayList<String> list = new ArrayList<>();
        AccountManager accountManager = AccountManager.getInstance();
        for (int i = 0; i < accountManager.accounts.size(); i++) {
            list.add(accountManager.getAccount(i).accountNo);
        }
        return list;
    }

    /**
     * Linear search on the exact account number: the first match wins, and an unknown number gives
     * an empty string.
     */
    public String getAccountName(String accountNo) {
        AccountManager accountManager = AccountManager.getInstance();
        for (int i = 0; i < accountManager.accounts.size(); i++) {
            if (accountManager.accounts.get(i).accountNo.equals(accountNo)) {
                return accountManager.accounts.get(i).accountName;
            }
        }
        return "";
    }

    /**
     * A CertException during loading is printed and gives an empty list, not an error.
     */
    public ArrayList<String> getUserCertList() {
        ArrayList<String> list = new ArrayList<>();
        Context context = super.activity;
        Vector<UserCert> certs;
        try {
            certs = CertListLoader.loadUserCerts(context);
        } catch (CertException e) {
            e.printStackTrace();
            certs = null;
        }
        if (certs != null) {
            for (UserCert cert : certs) {
                list.add(cert.getSubjectDn());
            }
        }
        return list;
    }

    /**
     * Looks the certificate up by DN and answers one named field; an unknown DN or an unrecognised
     * field gives an empty string. Some branches also store the answer on the UserCert
     * (subjectName, policy, issuerName).
     */
    public String getUserCertInfo(String certDn, String field) {
        UserCert cert = CertHelper.lookupCertificate(super.activity, certDn);
        if (cert == null) {
            return "";
        }
        if (field.equals("subjectname")) {
            // The common-name bytes are decoded with the platform default charset; a missing
            // common name gives an empty string.
            byte[] subject = cert.certificate.subject.commonName;
            cert.subjectName = subject == null ? "" : new String(subject);
            return new String(cert.subjectName.getBytes());
        } else if (field.equals("policy")) {
            try {
                TbsCertificate tbs = cert.certificate;
                byte[] policyBytes = null;
                // When the registry returns no policy name or anything in this block throws, the
                // fallback label depends on whether caName contains a fixed marker, and otherwise
                // it is CA.
                ExtensionValue policies = tbs.extensions.policies;
                if (policies != null) {
                    policyBytes = policies.value;
                }
                cert.policy = MessageRegistry.getInstance().getPolicyName(policyBytes);
                if (cert.policy == null) {
                    throw new Exception();
                }
            } catch (Exception e) {
                if (cert.caName.indexOf("KISA") != -1) {
                    cert.policy = "\ucd5c\uc0c1\uc704CA";
                } else {
                    cert.policy = "CA";
                }
            }
            return cert.policy;
        } else if (field.equals("policynum")) {
            // Same fallback as the policy field, but only a CertException from getPolicyOid
            // triggers it; a null OID is returned as it is.
            try {
                cert.policy = cert.certificate.getPolicyOid();
            } catch (CertException e) {
                if (cert.caName.indexOf("KISA") != -1) {
                    cert.policy = "\ucd5c\uc0c1\uc704CA";
                } else {
                    cert.policy = "CA";
                }
            }
            return cert.policy;
        } else if (field.equals("issuername")) {
            DistinguishedName issuer = cert.certificate.issuer;
            cert.issuerName = new String(issuer.name);
            return cert.issuerName;
        } else if (field.equals("issuerdn")) {
            TbsCertificate tbs = cert.certificate;
            return tbs.toDnString(tbs.issuer);
        } else if (field.equals("expired")) {
            // Gives "1" when notAfter is at or before the current UTC time and "0" otherwise, so a
            // certificate that expires exactly now counts as expired.
            if (!cert.certificate.getNotAfter().after(Calendar.getInstance(TimeZone.getTimeZone("UTC")))) {
                return "1";
            }
            return "0";
        } else if (field.equals("expiredtime")) {
            Calendar notAfter = cert.certificate.getNotAfter();
            // The date is formatted as yyyy.MM.dd in the default time zone, which near midnight
            // can differ by a day from the UTC instant used by the expired field.
            return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(notAfter.getTime());
        } else if (field.equals("serialnum")) {
            // Concatenating with an empty string renders the serial number through its string
            // form.
            return new String("" + cert.certificate.serialNumber);
        }
        return "";
    }

    /**
     * Market names match without regard to case, so kospi and KOSPI give the same list; an unknown
     * name gives an empty list, not null.
     */
    public ArrayList<String> getItemCodeList(String market) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<? extends CodeItem> items = market.equalsIgnoreCase("KOSPI") ? ItemCache.allKospi
                : market.equalsIgnoreCase("KOSDAQ") ? ItemCache.allKosdaq
                : market.equalsIgnoreCase("STOCK") ? ItemCache.allStocks
                : market.equalsIgnoreCase("CFD") ? ItemCache.allCfd
                : market.equalsIgnoreCase("ELW") ? ItemCache.elwItems
                : market.equalsIgnoreCase("ETN") ? ItemCache.allEtn
                : market.equalsIgnoreCase("ETF") ? ItemCache.allEtf
                : market.equalsIgnoreCase("WARRANTS") ? ItemCache.bnsItems
                : market.equalsIgnoreCase("KONEX") ? ItemCache.konItems
                : market.equalsIgnoreCase("KOTC") ? ItemCache.otbItems
                : market.equalsIgnoreCase("K200FUT") ? ItemCache.futuresJ
                : market.equalsIgnoreCase("K200OPT") ? ItemCache.optionsL
                : market.equalsIgnoreCase("MINIFUT") ? ItemCache.futuresK
                : market.equalsIgnoreCase("MINIOPT") ? ItemCache.optionsM
                : market.equalsIgnoreCase("WEEKLYOPT") ? ItemCache.optionsX
                : market.equalsIgnoreCase("KRX300FUT") ? ItemCache.tfuItemsW
                : market.equalsIgnoreCase("KSD150FUT") ? ItemCache.vfuItemsC
                : market.equalsIgnoreCase("KSD150OPT") ? ItemCache.koptItems
                : market.equalsIgnoreCase("STKFUT") ? ItemCache.jfuItems
                : market.equalsIgnoreCase("VFUTURE") ? ItemCache.vfuItemsA
                : market.equalsIgnoreCase("TFUTURE") ? ItemCache.tfuItems
                : market.equalsIgnoreCase("CME") ? ItemCache.cmeItems
                : market.equalsIgnoreCase("BOND") ? ItemCache.bndItems
                : market.equalsIgnoreCase("UPJONG") ? ItemCache.upjongItems
                : market.equalsIgnoreCase("WSTOCK") ? ItemCache.overseasItems
                : market.equalsIgnoreCase("WSTOCK_US") ? ItemCache.usItems
                : market.equalsIgnoreCase("WSTOCK_NY") ? ItemCache.nyseItems
                : market.equalsIgnoreCase("WSTOCK_NS") ? ItemCache.nasdaqItems
                : market.equalsIgnoreCase("WSTOCK_AM") ? ItemCache.amexItems
                : market.equalsIgnoreCase("WSTOCK_CN") ? ItemCache.cnItems
                : market.equalsIgnoreCase("WSTOCK_SH") ? ItemCache.shItems
                : market.equalsIgnoreCase("WSTOCK_SZ") ? ItemCache.szItems
                : market.equalsIgnoreCase("WSTOCK_HK") ? ItemCache.hkItems
                : market.equalsIgnoreCase("WUPJONG") ? ItemCache.gbUpItems : null;
        if (items != null) {
            for (CodeItem item : items) {
                list.add(item.code);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getStockAllList() {
        // Merges seven equity-type lists and sorts them by the items' natural order, so the
        // elements must be mutually Comparable or the sort throws; an item held in two lists
        // appears twice.
        ArrayList<String> list = new ArrayList<>();
        ArrayList allItems = new ArrayList();
        allItems.addAll(ItemCache.allStocks);
        allItems.addAll(ItemCache.elwItems);
        allItems.addAll(ItemCache.allEtf);
        allItems.addAll(ItemCache.allEtn);
        allItems.addAll(ItemCache.bnsItems);
        allItems.addAll(ItemCache.konItems);
        allItems.addAll(ItemCache.otbItems);
        Collections.sort(allItems);
        for (CodeItem item : (ArrayList<CodeItem>) allItems) {
            list.add(item.code);
        }
        return list;
    }

    /**
     * Each fixed-market getter mirrors one branch of getItemCodeList; this one reads allKospi, the
     * same list as KOSPI there.
     */
    public ArrayList<String> getKospiCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.allKospi) {
            list.add(item.code);
        }
        return list;
    }

    public ArrayList<String> getKosdaqCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.allKosdaq) {
            list.add(item.code);
        }
        return list;
    }

    public ArrayList<String> getStockCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.allStocks) {
            list.add(item.code);
        }
        return list;
    }

    public ArrayList<String> getETFCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.allEtf) {
            list.add(item.code);
        }
        return list;
    }

    public ArrayList<String> getETNCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.allEtn) {
            list.add(item.code);
        }
        return list;
    }

    /**
     * Reads futuresJ, the list getItemCodeList returns for K200FUT, not the mini futures list.
     */
    public ArrayList<String> getFuturesCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.futuresJ) {
            list.add(item.code);
        }
        return list;
    }

    /**
     * Reads optionsL, the list getItemCodeList returns for K200OPT; mini and weekly options are
     * not included.
     */
    public ArrayList<String> getOptionsCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.optionsL) {
            list.add(item.code);
        }
        return list;
    }

    /**
     * Returns every overseas code, the same list as WSTOCK in getItemCodeList.
     */
    public ArrayList<String> getOverseasStockCodeList() {
        ArrayList<String> list = new ArrayList<>();
        for (CodeItem item : ItemCache.overseasItems) {
            list.add(item.code);
        }
        return list;
    }

    /**
     * Nation and exchange match with case, unlike getItemCodeList; an unknown exchange falls back
     * to the nation's full list and an unknown nation to every overseas item. HK with HKS reads
     * hkSpecialA, whereas WSTOCK_HK in getItemCodeList reads hkItems.
     */
    public ArrayList<String> getOverseasStockCodeList(String nation, String exchange) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<? extends CodeItem> items = nation.equals("US")
                ? exchange.equals("NYS") ? ItemCache.nyseItems
                : exchange.equals("AMX") ? ItemCache.amexItems
                : exchange.equals("NAS") ? ItemCache.nasdaqItems : ItemCache.usItems
                : nation.equals("CN")
                ? exchange.equals("SHS") ? ItemCache.shItems
                : exchange.equals("SZS") ? ItemCache.szItems : ItemCache.cnItems
                : nation.equals("HK")
                ? exchange.equals("HKS") ? ItemCache.hkSpecialA : ItemCache.hkItems
                : ItemCache.overseasItems;
        for (CodeItem item : items) {
            list.add(item.code);
        }
        return list;
    }

    /**
     * Gives the item's type value as text, or an empty string for an unknown code.
     */
    public String getItemCodeType(String code) {
        BaseItem item = ItemCache.getCodeItem(code);
        if (item == null) {
            return "";
        }
        return String.valueOf(item.getType());
    }

    /**
     * Tries the code as given, then the code mapped through codeNameMap, then stocksByCode, then
     * the symbol maps; the first item found supplies getFullCode, and if none is found the result
     * is an empty string.
     */
    public String getItemFullCode(String code) {
        BaseItem item = ItemCache.getCodeItem(code);
        if (item == null) {
            item = ItemCache.getCodeItem(ItemCache.codeNameMap.get(code));
            if (item == null) {
                item = ItemCache.stocksByCode.get(code);
            }
            if (item == null) {
                // The symbol maps are checked US, then HK, then CN, so a symbol present in more
                // than one map resolves to the US entry.
                item = ItemCache.usBySymbol.containsKey(code) ? ItemCache.usBySymbol.get(code)
                        : ItemCache.hkBySymbol.containsKey(code) ? ItemCache.hkBySymbol.get(code) : ItemCache.cnBySymbol.get(code);
            }
            if (item == null) {
                return "";
            }
        }
        return item.getFullCode();
    }

    /**
     * Plain lookup in codeNameMap; an absent code gives an empty string.
     */
    public String getItemShortCode(String code) {
        if (ItemCache.codeNameMap.containsKey(code)) {
            return ItemCache.codeNameMap.get(code);
        }
        return "";
    }

    /**
     * Three-character codes give UPJONG without using the item, one- or two-character codes give
     * an empty string, and longer codes give the master item's market text. Example: an unknown
     * 512345 gives ELW and an unknown 012345 gives an empty string.
     */
    public String getItemMarketTypeText(String code) {
        String marketType = "";
        if (code.length() == 3) {
            marketType = "UPJONG";
        }
        BaseItem item = ItemCache.getCodeItem(code);
        if (code.length() == 3) {
            marketType = "UPJONG";
        } else if (code.length() > 2) {
            if (item == null) {
                // Codes starting with 5, 6 or 7 that are not in the master are treated as ELW
                String firstChar = code.substring(0, 1);
                if (!firstChar.equals("5") && !firstChar.equals("6") && !firstChar.equals("7")) {
                    marketType = "";
                } else {
                    marketType = "ELW";
                }
            } else {
                marketType = item.getMarketText();
            }
        }
        return marketType;
    }

    /**
     * The shared keys are checked first for every item type; derivative keys apply only to an
     * OptionItem and overseas keys only to an OverseasItem, so atm asked of a plain stock gives an
     * empty string.
     */
    public String getItemCodeInfo(String code, String key) {
        CodeItem item = (CodeItem) ItemCache.getCodeItem(code);
        String result;
        if (item == null) {
            result = "";
        } else if ("shcode".equals(key)) {
            result = item.code;
        } else if ("expcode".equals(key)) {
            result = item.altCode;
        } else if ("name".equals(key)) {
            result = item.label;
        } else if ("type".equals(key)) {
            result = String.valueOf(item.kind);
        } else if ("markettext".equals(key)) {
            result = item.getMarketText();
        } else if ("marketdetail".equals(key)) {
            // marketdetail turns the market text into a display label; any market text not listed
            // gives an empty string.
            String market = item.getMarketText();
            if (market.equals("KOSPI")) {
                result = "\ucf54\uc2a4\ud53c";
            } else if (market.equals("KOSDAQ")) {
                result = "\ucf54\uc2a4\ub2e5";
            } else if (market.equals("ELW")) {
                result = "ELW";
            } else if (market.equals("ETF")) {
                result = "ETF";
            } else if (market.equals("ETN")) {
                result = "ETN";
            } else if (market.equals("KONEX")) {
                result = "\ucf54\ub125\uc2a4";
            } else if (market.equals("KOTC")) {
                result = "K-OTC";
            } else if (market.equals("SRGT")) {
                result = "\uc2e0\uc8fc\uc778\uc218\uad8c";
            } else if (market.equals("FUTURE")) {
                result = "\uc120\ubb3c";
            } else if (market.equals("MINIFUTURE")) {
                result = "\ubbf8\ub2c8\uc120\ubb3c";
            } else if (market.equals("OPTION")) {
                // The first digit of the short code tells call (2) from put (3)
                String optionKind = item.code.substring(0, 1);
                if (optionKind.equals("2")) {
                    result = "\ucf5c\uc635\uc158";
                } else if (optionKind.equals("3")) {
                    result = "\ud48b\uc635\uc158";
                } else {
                    result = "";
                }
            } else if (market.equals("MINIOPTION")) {
                // Mini options apply the same first-digit rule with a fixed prefix; a first digit
                // other than 2 or 3 gives the prefix alone.
                String optionKind = item.code.substring(0, 1);
                String prefix = "\ubbf8\ub2c8";
                if (optionKind.equals("2")) {
                    result = prefix + "\ucf5c\uc635\uc158";
                } else if (optionKind.equals("3")) {
                    result = prefix + "\ud48b\uc635\uc158";
                } else {
                    result = prefix;
                }
            } else if (market.equals("WEEKOPTION")) {
                // Weekly options follow the same pattern with their own prefix.
                String optionKind = item.code.substring(0, 1);
                String prefix = "\uc704\ud074\ub9ac";
                if (optionKind.equals("2")) {
                    result = prefix + "\ucf5c\uc635\uc158";
                } else if (optionKind.equals("3")) {
                    result = prefix + "\ud48b\uc635\uc158";
                } else {
                    result = prefix;
                }
            } else if (market.equals("CMEFUTURE")) {
                result = "CME\uc120\ubb3c";
            } else if (market.equals("JFUTURE")) {
                result = "\uc8fc\uc2dd\uc120\ubb3c";
            } else if (market.equals("VFUTURE")) {
                result = "\ubcc0\ub3d9\uc131\uc9c0\uc218";
            } else if (market.equals("TFUTURE")) {
                // For TFUTURE the fifth and sixth characters of the alternate code choose the
                // label: A4 or A5 pick one, and anything else picks the other; an altCode shorter
                // than six characters throws here.
                String indexKind = item.altCode.substring(4, 6);
                if (indexKind.equals("A4") || indexKind.equals("A5")) {
                    result = "\ubc30\ub2f9\uc9c0\uc218";
                } else {
                    result = "\uc139\ud130\uc9c0\uc218";
                }
            } else if (market.equals("KNFUTURE")) {
                result = "\uc139\ud130\uc9c0\uc218";
            } else if (market.equals("KRX300F")) {
                result = "KRX300\uc120\ubb3c";
            } else if (market.equals("KDQ150F")) {
                result = "\ucf54\uc2a4\ub2e5150\uc120\ubb3c";
            } else if (market.equals("KDQ150_OPT")) {
                // KDQ150_OPT applies the same first-digit rule as the other option markets, with
                // its own prefix.
                String optionKind = item.code.substring(0, 1);
                String prefix = "\ucf54\uc2a4\ub2e5150";
                if (optionKind.equals("2")) {
                    result = prefix + "\ucf5c\uc635\uc158";
                } else if (optionKind.equals("3")) {
                    result = prefix + "\ud48b\uc635\uc158";
                } else {
                    result = prefix;
                }
            } else if (market.equals("EURO50F")) {
                result = "\uc720\ub85c\uc2a4\ud1a1\uc2a450";
            } else if (market.equals("BOND")) {
                result = "\ucc44\uad8c";
            } else if (market.equals("INDEX")) {
                result = "\uc9c0\uc218";
            } else if (market.equals("GSTOCK")) {
                result = "\ub3c4\ucfc4";
            } else if (market.equals("WSTK_NYS")) {
                result = "\ub274\uc695";
            } else if (market.equals("WSTK_AMX")) {
                result = "\uc544\uba55\uc2a4";
            } else if (market.equals("WSTK_NAS")) {
                result = "\ub098\uc2a4\ub2e5";
            } else if (market.equals("WSTK_SHS")) {
                result = "\uc0c1\ud574";
            } else if (market.equals("WSTK_SZS")) {
                result = "\uc2ec\ucc9c";
            } else if (market.equals("WSTK_HKS") || market.equals("WSTK_HKETF")) {
                result = "\ud64d\ucf69";
            } else {
                result = "";
            }
        } else if (item instanceof OptionItem) {
            OptionItem derivative = (OptionItem) item;
            // callput gives the category value as text, and spread gives "1" when the special flag
            // is set and "0" otherwise.
            if ("callput".equals(key)) {
                result = String.valueOf(derivative.category);
            } else if ("spread".equals(key)) {
                result = derivative.special ? "1" : "0";
            } else if ("fullname".equals(key)) {
                result = derivative.name;
            } else if ("atm".equals(key)) {
                result = derivative.atm;
            } else if ("basemarket".equals(key)) {
                result = derivative.market;
            } else if ("optprice".equals(key)) {
                result = derivative.strike;
            } else if ("enddate".equals(key)) {
                result = derivative.expiry;
            } else if ("multiplier".equals(key)) {
                result = derivative.multiplier;
            } else {
                result = "";
            }
        } else if (item instanceof OverseasItem) {
            OverseasItem overseas = (OverseasItem) item;
            if ("ename".equals(key)) {
                result = overseas.englishName;
            } else if ("symbolid".equals(key)) {
                result = overseas.symbol;
            } else if ("isincode".equals(key)) {
                result = overseas.altCode;
            } else if ("upcodes".equals(key)) {
                result = overseas.sector;
            } else if ("divcode".equals(key)) {
                result = overseas.securityType;
            } else if ("tradeunit".equals(key)) {
                // The numeric overseas fields (lot size, decimals, tick type) are turned into text
                // with String.valueOf.
                result = String.valueOf(overseas.lotSize);
            } else if ("floatpoint".equals(key)) {
                result = String.valueOf(overseas.decimals);
            } else if ("ticktype".equals(key)) {
                result = String.valueOf(overseas.tickType);
            } else if ("currency".equals(key)) {
                result = overseas.currency;
            } else if ("bymd".equals(key)) {
                result = overseas.listedDate;
            } else if ("exchgcode".equals(key)) {
                result = overseas.exchangeCode;
            } else if ("exchgname".equals(key)) {
                result = overseas.marketName;
            } else if ("exchgcode_eugene".equals(key)) {
                result = overseas.marketCode;
            } else if ("nation".equals(key)) {
                result = overseas.country;
            } else {
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * The request runs on a new thread so the caller is not blocked; the progress dialog, the
     * listener and the shared handler are all handed to the task.
     */
    public void requestEldaRenNumber(IEldaRenListener listener) {
        Handler handler = super.handler;
        AppProgressDialog dialog = CertHelper.createProgressDialog("\uc778\uc99d\ubc88\ud638\ub97c \uc694\uccad \uc911\uc785\ub2c8\ub2e4...", true,
                false);
        new Thread(new EldaRenNumberTask(dialog, listener, handler)).start();
    }

    /**
     * Like the number request, the import runs on its own thread; this task also gets
     * AppContextHolder.context.
     */
    public void importCert(IEldaRenListener listener) {
        Context context = AppContextHolder.context;
        Handler handler = super.handler;
        AppProgressDialog dialog = CertHelper.createProgressDialog("\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \uac00\uc838\uc624\uace0 \uc788\uc2b5\ub2c8\ub2e4...",
                true, false);
        new Thread(new EldaRenTask(dialog, listener, context, handler)).start();
    }

    /**
     * The DN, password and auth number go to the task unchecked here, so checking empty values is
     * left to CertExportTask.
     */
    public void exportCert(String certDn, String certPwd, String authNumber, ICertExportListener listener) {
        Context context = AppContextHolder.context;
        Handler handler = super.handler;
        AppProgressDialog dialog = CertHelper.createProgressDialog("\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \ub0b4\ubcf4\ub0b4\uace0 \uc788\uc2b5\ub2c8\ub2e4...",
                true, false);
        new Thread(new CertExportTask(listener, dialog, context, certDn, certPwd, authNumber, handler)).start();
    }

    /**
     * Starts a CertDeleteTask on a new thread with the DN, password, context and handler; as with
     * export, no argument is checked here.
     */
    public void deleteCert(String certDn, String certPwd, ICertDeleteListener listener) {
        Context context = AppContextHolder.context;
        Handler handler = super.handler;
        AppProgressDialog dialog = CertHelper.createProgressDialog("\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \uc0ad\uc81c\uc911\uc785\ub2c8\ub2e4...", true,
                false);
        new Thread(new CertDeleteTask(listener, dialog, certDn, context, certPwd, handler)).start();
    }
}

package example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.tran.view.TranDetailView;

import com.meltenor.openapi.dev.SmartChampDev;
import com.meltenor.openapi.intrf.INetInitListener;
import com.meltenor.openapi.intrf.INetLoginListener;
import com.meltenor.openapi.intrf.INetLogoutListener;
import com.meltenor.openapi.proc.SmartChampAPI;

import java.nio.file.Paths;

import stubs.broker.BrokerServer;
import stubs.broker.MarketHandlers;
import stubs.broker.SessionHandlers;
import stubs.relay.RelayServer;

/**
 * A short host app: starts the stand-in brokerage server and relay on loopback, points the
 * library's address settings at them, starts the library, logs in with the id, password and corp
 * code it is given, and prints every listener call and the account list; with "dev" it then shows
 * the library's developer test screen.
 */
public class ExampleHost extends Activity implements INetInitListener, INetLoginListener, INetLogoutListener {

    /** The user id, password and corp code to log in with, and "dev" to show the test screen after it. */
    public static String[] login = {"demo01", "pass1234", "CORP01"};
    public volatile boolean done;
    /** The developer test screen, once shown. */
    public TranDetailView screen;

    private BrokerServer server;
    private RelayServer relay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            server = new BrokerServer();
            MarketHandlers.install(server, this);
            SessionHandlers.install(server, this, Paths.get("stubs/users.txt"));
            relay = new RelayServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        getSharedPreferences("openapi_config", Context.MODE_PRIVATE).edit()
                .putString("server.host", "127.0.0.1").putString("server.port", String.valueOf(server.port))
                .putString("eldaren.host", "127.0.0.1").putString("eldaren.port", String.valueOf(relay.port()))
                .commit();
        SmartChampAPI.initOpenAPI(this);
        SmartChampAPI api = SmartChampAPI.getInstance();
        api.setInitListener(this);
        api.setLoginListener(this);
        api.setLogoutListener(this);
        api.startConnect();
    }

    @Override
    protected void onDestroy() {
        SmartChampDev.releaseInstance();
        SmartChampAPI.releaseOpenAPI();
        try {
            server.close();
            relay.close();
        } catch (Exception e) {
            // already closed
        }
        super.onDestroy();
    }

    private static void print(String call) {
        System.out.println("[host] " + call);
    }

    public void onSessionConnected(boolean connected, String message) { print("onSessionConnected(" + connected + ", " + message + ")"); }
    public void onAPIVersionState(int state, String versionInfo) { print("onAPIVersionState(" + state + ", " + versionInfo + ")"); }
    public void onUpdateDownloadState(int state, int progress, int total, String message) { print("onUpdateDownloadState(" + state + ", " + progress + ", " + total + ", " + message + ")"); }
    public void onMasterLoadState(int state) { print("onMasterLoadState(" + state + ")"); }
    public void onRequiredRefresh(int reason) { print("onRequiredRefresh(" + reason + ")"); }
    public void onLoginStarted() { print("onLoginStarted()"); }
    public void onLogoutFinished() { print("onLogoutFinished()"); }

    public void onInitFinished() {
        print("onInitFinished()");
        SmartChampAPI.getInstance().loginUser(login[0], login[1], "", login[2]);
    }

    public void onLoginResult(boolean success, String message) {
        print("onLoginResult(" + success + ", " + message + ")");
        SmartChampAPI api = SmartChampAPI.getInstance();
        for (String account : api.getAccountList()) {
            print("account " + account + " " + api.getAccountName(account));
        }
        if (success && login.length > 3 && login[3].equals("dev")) {
            SmartChampDev.initInstance(this);
            screen = (TranDetailView) SmartChampDev.makeTestView(this);
            setContentView(screen);
            print("developer test screen shown");
        }
        done = true;
    }
}

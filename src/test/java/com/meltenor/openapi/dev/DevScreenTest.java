package com.meltenor.openapi.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.cache.storage.ConfigPrefs;
import app.tran.view.TranDetailView;
import app.tran.view.block.FixedGroupView;
import app.tran.view.block.ListBlockLayout;
import app.tran.view.block.TranBlockLayout;
import app.tran.view.field.AccountFieldView;
import app.tran.view.field.FieldView;

import com.meltenor.openapi.intrf.INetInitListener;
import com.meltenor.openapi.intrf.INetLoginListener;
import com.meltenor.openapi.proc.SmartChampAPI;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.broker.BrokerServer;
import stubs.broker.MarketHandlers;
import stubs.broker.SessionHandlers;
import testing.BrokerSession;

/** The developer test screen as a host shows it after login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DevScreenTest {

    private BrokerServer server;
    private TranDetailView screen;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new BrokerServer();
        MarketHandlers.install(server, org.robolectric.RuntimeEnvironment.getApplication());
        SessionHandlers.install(server, org.robolectric.RuntimeEnvironment.getApplication(), Paths.get("stubs/users.txt"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("openapi_config", Context.MODE_PRIVATE).edit()
                .putString("server.port", String.valueOf(server.port)).commit();
        ConfigPrefs.prefs = null;
        SmartChampAPI.initOpenAPI(activity);
        SmartChampAPI api = SmartChampAPI.getInstance();
        api.setInitListener(new INetInitListener() {
            public void onSessionConnected(boolean connected, String message) { }
            public void onAPIVersionState(int state, String versionInfo) { }
            public void onUpdateDownloadState(int state, int progress, int total, String message) { }
            public void onMasterLoadState(int state) { }
            public void onRequiredRefresh(int reason) { }
            public void onInitFinished() { heard.add("finished"); }
        });
        api.setLoginListener(new INetLoginListener() {
            public void onLoginStarted() { }
            public void onLoginResult(boolean success, String message) { heard.add("login " + success); }
        });
        api.startConnect();
        BrokerSession.waitFor(() -> heard.contains("finished"));
        api.loginUser("demo01", "pass1234", "", "CORP01");
        BrokerSession.waitFor(() -> heard.contains("login true"));

        SmartChampDev.initInstance(activity);
        screen = (TranDetailView) SmartChampDev.makeTestView(activity);
        activity.setContentView(screen);
    }

    @After
    public void tearDown() throws Exception {
        SmartChampDev.releaseInstance();
        SmartChampAPI.releaseOpenAPI();
        server.close();
    }

    /** Picks the list type, group and service as a user does on the three spinners. */
    private void choose(String type, String service) throws InterruptedException {
        screen.typeSpinner.selectKey(type);
        BrokerSession.waitFor(() -> screen.serviceSpinner.items != null && !screen.serviceSpinner.items.isEmpty()
                && screen.selectedNode != null && screen.selectedNode.key.equals(type));
        screen.serviceSpinner.selectKey(service);
        BrokerSession.waitFor(() -> screen.tranInfo != null && screen.tranInfo.key.equals(service));
        ShadowLooper.idleMainLooper();
    }

    private void enter(String field, String value) {
        for (int i = 0; i < screen.inputContainer.getChildCount(); i++) {
            for (FieldView view : ((TranBlockLayout) screen.inputContainer.getChildAt(i)).fieldViews) {
                if (view.getFieldName().equals(field)) {
                    ((TextView) view.getFieldView()).setText(value);
                }
            }
        }
    }

    /** The result block of the layout's block. */
    private View result(String name) {
        for (int i = 0; i < screen.resultContainer.getChildCount(); i++) {
            View block = screen.resultContainer.getChildAt(i);
            if (block instanceof ListBlockLayout ? ((ListBlockLayout) block).blockInfo.name.equals(name)
                    : ((FixedGroupView) block).blockInfo.name.equals(name)) {
                return block;
            }
        }
        return null;
    }

    @Test
    public void aQueryFillsTheResultBlocksAndNextAddsThePage() throws Exception {
        choose("Tran", "OSC1001Q");
        enter("SHCODE", "005930");
        enter("DATE", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        enter("QRY_CNT", "10");

        screen.queryButton.performClick();
        ListBlockLayout rows = (ListBlockLayout) result("OutRec2");
        BrokerSession.waitFor(() -> rows.items.size() == 10);
        assertEquals("005930", ((ListBlockLayout) result("OutRec1")).items.get(0).get("SHCODE").value.trim());
        assertEquals(View.VISIBLE, screen.moreButton.getVisibility());

        screen.moreButton.performClick();
        BrokerSession.waitFor(() -> rows.items.size() == 20);
    }

    @Test
    public void realTimeFillsTheBlockUntilStopped() throws Exception {
        choose("Real", "S01");
        enter("SHCODE", "005930");

        screen.startButton.performClick();
        FixedGroupView trade = (FixedGroupView) result("OutBlock");
        BrokerSession.waitFor(() -> trade.fieldViews.get(4).getFieldValue().length() > 0);
        assertEquals("005930", trade.fieldViews.get(0).getFieldValue());

        screen.stopButton.performClick();
        BrokerSession.waitFor(() -> !server.registeredKeys("S01").contains("005930"));
        String volume = trade.fieldViews.get(4).getFieldValue();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(volume, trade.fieldViews.get(4).getFieldValue());
    }

    @Test
    public void anInputTheServerRejectsShowsItsError() throws Exception {
        choose("Order", "OSO2001U");
        AccountFieldView accounts = (AccountFieldView) ((TranBlockLayout) screen.inputContainer.getChildAt(0)).fieldViews.get(0);
        assertEquals("12345678901", accounts.getFieldValue());
        assertEquals("\ud64d\uae38\ub3d9 \uc885\ud569", accounts.items.get(0).name);
        enter("SHCODE", "005930");
        enter("SIDE", "2");
        enter("QTY", "0");
        enter("PRICE", "70000");

        screen.queryButton.performClick();
        BrokerSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("\uc8fc\ubb38\uc218\ub7c9"));
    }
}

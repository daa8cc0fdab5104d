package com.meltenor.openapi.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import app.asn1.CertStoreTest;
import app.cache.storage.ConfigPrefs;
import app.client.core.data.state.ChegyulState;
import app.client.core.data.state.StateRegistry;
import app.eldaren.CertSigner;

import com.meltenor.openapi.intrf.IAccountPwdCheckListener;
import com.meltenor.openapi.intrf.INetInitListener;
import com.meltenor.openapi.intrf.INetLoginListener;
import com.meltenor.openapi.intrf.INetLogoutListener;
import com.meltenor.openapi.intrf.ITranDataListener;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.broker.BrokerServer;
import stubs.broker.MarketHandlers;
import stubs.broker.SessionHandlers;
import testing.BrokerSession;

/** The session as a host app drives it through SmartChampAPI, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest implements INetInitListener, INetLoginListener, INetLogoutListener, IAccountPwdCheckListener {

    private BrokerServer server;
    private Activity activity;
    private SmartChampAPI api;
    private final List<String> heard = new ArrayList<>();

    public void onSessionConnected(boolean connected, String message) { heard.add("connected " + connected + " " + message); }
    public void onAPIVersionState(int state, String versionInfo) { heard.add("version " + state + " " + versionInfo); }
    public void onUpdateDownloadState(int state, int progress, int total, String message) { heard.add("download " + state + " " + progress + "/" + total + " " + message); }
    public void onMasterLoadState(int state) { heard.add("master " + state); }
    public void onRequiredRefresh(int reason) { heard.add("refresh " + reason); }
    public void onInitFinished() { heard.add("finished"); }
    public void onLoginStarted() { heard.add("login started"); }
    public void onLoginResult(boolean success, String message) { heard.add("login " + success + " " + message); }
    public void onLogoutFinished() { heard.add("logout"); }
    public void onAccPwdCheckResult(boolean success, String accountNo, String message) { heard.add("account " + success + " " + accountNo + " " + message); }

    @Before
    public void setUp() throws Exception {
        server = new BrokerServer();
        MarketHandlers.install(server, org.robolectric.RuntimeEnvironment.getApplication());
        SessionHandlers.install(server, org.robolectric.RuntimeEnvironment.getApplication(), Paths.get("stubs/users.txt"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("openapi_config", Context.MODE_PRIVATE).edit()
                .putString("server.port", String.valueOf(server.port)).commit();
        ConfigPrefs.prefs = null;
        CertSigner.getInstance().certListLoaded = false;
    }

    private void start() throws InterruptedException {
        SmartChampAPI.initOpenAPI(activity);
        api = SmartChampAPI.getInstance();
        api.setInitListener(this);
        api.setLoginListener(this);
        api.setLogoutListener(this);
        api.startConnect();
        waitFor("finished");
    }

    @After
    public void tearDown() throws Exception {
        SmartChampAPI.releaseOpenAPI();
        server.close();
    }

    private void waitFor(String event) throws InterruptedException {
        try {
            BrokerSession.waitFor(() -> heard.contains(event));
        } catch (AssertionError e) {
            throw new AssertionError(event + " not in " + heard);
        }
    }

    private void login(String userId, String password) throws InterruptedException {
        start();
        api.loginUser(userId, password, "", "CORP01");
        waitFor("login true null");
    }

    @Test
    public void startConnectsChecksTheVersionLoadsTheMasterAndFinishesAgainAfterARelease() throws Exception {
        start();
        assertTrue(heard.toString(), heard.contains("connected true \uc11c\ubc84 \uc811\uc18d \uc131\uacf5"));
        assertTrue(heard.toString(), heard.contains("version 0 1.0.0"));
        assertTrue(heard.toString(), heard.contains("master 1"));

        SmartChampAPI.releaseOpenAPI();
        heard.clear();
        start();
        assertTrue(heard.toString(), heard.contains("connected true \uc11c\ubc84 \uc811\uc18d \uc131\uacf5"));
    }

    @Test
    public void aNewerPatchIsReportedAndAChangedMasterFileIsFetchedAndLoaded() throws Exception {
        server.apiVersion = "1.0.3";
        byte[] stocks = java.nio.file.Files.readAllBytes(Paths.get("src/main/assets/master/stkcode_new_mts.cod"));
        byte[] added = "999990|KR7999990009|1|ST|01|5000|NEWCO|N|Y|N|N\n".getBytes("EUC-KR");
        byte[] changed = java.util.Arrays.copyOf(stocks, stocks.length + added.length);
        System.arraycopy(added, 0, changed, stocks.length, added.length);
        server.masterFiles.put("stkcode_new_mts", changed);
        server.masterFiles.put("futcode_new_mts", java.nio.file.Files.readAllBytes(Paths.get("src/main/assets/master/futcode_new_mts.cod")));
        start();

        assertTrue(heard.toString(), heard.contains("version 1 1.0.3"));
        assertTrue(heard.toString(), heard.contains("download 1 1/1 stkcode_new_mts"));
        assertTrue(api.getItemCodeList("KOSPI").contains("999990"));
    }

    @Test
    public void withoutAServerTheStartRetriesAndThenShowsTheFailure() throws Exception {
        server.close();
        SmartChampAPI.initOpenAPI(activity);
        api = SmartChampAPI.getInstance();
        api.setInitListener(this);
        api.startConnect();
        BrokerSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("[connected false \uc811\uc18d\uc744 \ub2e4\uc2dc \uc2dc\ub3c4\ud569\ub2c8\ub2e4. (1), "
                + "connected false \uc811\uc18d\uc744 \ub2e4\uc2dc \uc2dc\ub3c4\ud569\ub2c8\ub2e4. (2), "
                + "connected false \uc811\uc18d\uc744 \ub2e4\uc2dc \uc2dc\ub3c4\ud569\ub2c8\ub2e4. (3)]", heard.toString());
        assertEquals("\uc11c\ubc84 \uc7ac\uc811\uc18d \uc2e4\ud328",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void itemLookUpsAnswerFromTheLoadedMasterAndAnUnknownCodeGivesNothing() throws Exception {
        start();
        assertEquals("[000660, 005930, 035720]", api.getItemCodeList("KOSPI").toString());
        assertEquals("B", api.getItemCodeType("005930"));
        assertEquals("KR7005930003", api.getItemFullCode("005930"));
        assertEquals("005930", api.getItemShortCode("KR7005930003"));
        assertEquals("KOSPI", api.getItemMarketTypeText("005930"));
        assertEquals("\uc0bc\uc131\uc804\uc790 \ucf54\uc2a4\ud53c",
                api.getItemCodeInfo("005930", "name") + " " + api.getItemCodeInfo("005930", "marketdetail"));
        assertEquals("KODEX 200 ETF", api.getItemCodeInfo("069500", "name") + " " + api.getItemCodeInfo("069500", "marketdetail"));
        assertEquals("KOSPI200 C   350.0 2612 \ucf5c\uc635\uc158 2", api.getItemCodeInfo("201W9350", "name") + " "
                + api.getItemCodeInfo("201W9350", "marketdetail") + " " + api.getItemCodeInfo("201W9350", "callput"));

        assertEquals("", api.getItemCodeType("999999") + api.getItemFullCode("999999") + api.getItemShortCode("999999")
                + api.getItemMarketTypeText("999999") + api.getItemCodeInfo("999999", "name"));
    }

    @Test
    public void dataEncryptedByTheStartedApiDecryptsAndAfterAReleaseNothingIsDone() throws Exception {
        start();
        byte[] data = "\ud64d\uae38\ub3d9 12345678901".getBytes("UTF-8");
        String encrypted = SmartChampAPI.encryptData(data);
        assertTrue(encrypted, !encrypted.isEmpty() && !encrypted.contains("12345678901"));
        assertEquals(new String(data, "UTF-8"), new String(SmartChampAPI.decrpytData(encrypted), "UTF-8"));

        SmartChampAPI.releaseOpenAPI();
        assertEquals("", SmartChampAPI.encryptData(data));
        assertNull(SmartChampAPI.decrpytData(encrypted));
    }

    @Test
    public void anotherServerIndexSetBeforeTheStartDropsTheStoredLoginButNotWhileRunning() throws Exception {
        login("demo01", "pass1234");
        assertTrue(heard.toString(), heard.contains("version 0 " + api.getAPIVersion()));

        SmartChampAPI.setDevMode("2");
        SmartChampAPI.releaseOpenAPI();
        SmartChampAPI.initOpenAPI(activity);
        assertEquals("demo01", SmartChampAPI.getInstance().getLoginUserID());

        SmartChampAPI.releaseOpenAPI();
        SmartChampAPI.setDevMode("2");
        SmartChampAPI.initOpenAPI(activity);
        assertEquals("", SmartChampAPI.getInstance().getLoginUserID());
    }

    @Test
    public void loginWithIdAndPasswordGivesTheUserAndAccountsAndLogoutEndsIt() throws Exception {
        login("demo01", "pass1234");
        assertEquals("demo01", api.getLoginUserID());
        assertEquals(2, api.getLoginType());
        assertEquals("[12345678901, 12345678902]", api.getAccountList().toString());
        assertEquals("\ud64d\uae38\ub3d9 \uc885\ud569", api.getAccountName("12345678901"));

        api.logoutUser();
        waitFor("logout");
        assertEquals(0, api.getLoginType());
        assertTrue(api.getAccountList().isEmpty());
    }

    @Test
    public void aWrongPasswordGivesTheServersMessageAndAnEmptyIdTheCodesOwn() throws Exception {
        start();
        api.loginUser("", "pass1234", "", "CORP01");
        assertEquals("login false \uc544\uc774\ub514\uac00 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.",
                heard.get(heard.size() - 1));

        api.loginUser("demo01", "wrong", "", "CORP01");
        waitFor("login false \uc544\uc774\ub514 \ub610\ub294 \ube44\ubc00\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        assertEquals(0, api.getLoginType());
    }

    @Test
    public void certificateLoginSignsWithTheStoredCertificate() throws Exception {
        String dn = "cn=Hong()0012345,ou=personal4IB,ou=KFB,o=yessign,c=kr";
        CertStoreTest.issue(dn, CertStoreTest.inDays(300), 1001, "certpw1!", CertStoreTest.newKeyPair());
        start();

        api.loginUser(dn, "wrongpw", "CORP01");
        waitFor("login false \uacf5\ub3d9\uc778\uc99d \ube44\ubc00\ubc88\ud638 1\ud68c \uc624\ub958. 5\ud68c \uc911 4\ud68c \ub0a8\uc558\uc2b5\ub2c8\ub2e4.");

        api.loginUser(dn, "certpw1!", "CORP01");
        waitFor("login true null");
        assertEquals(3, api.getLoginType());
        assertEquals("demo01", api.getLoginUserID());
    }

    @Test
    public void anAccountPasswordIsCheckedWithTheServer() throws Exception {
        login("demo01", "pass1234");

        api.checkAccPwd("12345678901", "1234", this);
        waitFor("account true 12345678901 ");
        api.checkAccPwd("12345678901", "9999", this);
        waitFor("account false 12345678901 \uacc4\uc88c \ube44\ubc00\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
    }

    @Test
    public void anOrderAfterLoginBringsItsExecutionNotice() throws Exception {
        login("demo01", "pass1234");
        ChegyulState executions = (ChegyulState) StateRegistry.get(1);
        executions.flag = 0;

        SmartChampTran order = new SmartChampTran(activity);
        order.initInstance("OSO2001U", new ITranDataListener() {
            public void onTranBeforeRequest(String trId, boolean next) { }
            public void onTranDataReceived(String trId, String code, String message) { heard.add("ordered"); }
            public void onTranError(String trId, String code, String message) { heard.add("order error " + message); }
            public void onTranTimeout(String trId) { }
        });
        order.setDataValue("InRec1", "ACNO", 0, "12345678901");
        order.setDataValue("InRec1", "SHCODE", 0, "005930");
        order.setDataValue("InRec1", "SIDE", 0, "2");
        order.setDataValue("InRec1", "QTY", 0, "10");
        order.setDataValue("InRec1", "PRICE", 0, "70000");
        order.requestData();
        waitFor("ordered");

        BrokerSession.waitFor(() -> executions.flag == 1);
        assertEquals("10", executions.info);
    }
}

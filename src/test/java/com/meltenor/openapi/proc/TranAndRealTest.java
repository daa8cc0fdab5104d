package com.meltenor.openapi.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltenor.openapi.intrf.IRealDataListener;
import com.meltenor.openapi.intrf.ITranDataListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.broker.MarketHandlers;
import testing.BrokerSession;

/** TR requests and real-time data through SmartChampTran and SmartChampReal, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TranAndRealTest {

    private BrokerSession session;
    private final List<String> heard = new ArrayList<>();

    private final ITranDataListener tranListener = new ITranDataListener() {
        public void onTranBeforeRequest(String trId, boolean next) { heard.add("before " + next); }
        public void onTranDataReceived(String trId, String code, String message) { heard.add("data " + trId); }
        public void onTranError(String trId, String code, String message) { heard.add("error " + code + " " + message); }
        public void onTranTimeout(String trId) { heard.add("timeout " + trId); }
    };

    @Before
    public void connect() throws Exception {
        session = new BrokerSession();
        MarketHandlers.install(session.server, RuntimeEnvironment.getApplication());
        session.connected();
    }

    @After
    public void close() throws Exception {
        session.close();
    }

    private SmartChampTran dailyPrices(String code) {
        SmartChampTran tran = new SmartChampTran(RuntimeEnvironment.getApplication());
        // a tran that had another layout first, as a host may switch it with setQueryFile
        tran.initInstance("OSO2001U", tranListener);
        tran.setQueryFile("OSC1001Q");
        tran.setDataValue("InRec1", "SHCODE", 0, code);
        tran.setDataValue("InRec1", "DATE", 0, "20261216");
        tran.setDataValue("InRec1", "QRY_CNT", 0, "10");
        return tran;
    }

    @Test
    public void aQueryReturnsItsRowsAndItsNextPage() throws Exception {
        SmartChampTran tran = dailyPrices("005930");

        assertTrue(tran.requestData(false) > 0);
        BrokerSession.waitFor(() -> heard.contains("data OSC1001Q"));

        assertEquals("before false", heard.get(0));
        assertEquals("30", tran.getDataValue("OutRec1", "CNT", 0));
        assertEquals(10, tran.getDataCount("OutRec2"));
        assertEquals("20261216", tran.getDataValue("OutRec2", "DATE", 0));
        assertEquals("20261215", tran.getDataValue("OutRec2", "DATE", 1));
        assertEquals("20261211", tran.getDataValue("OutRec2", "DATE", 3));
        String sign = tran.getDataValue("OutRec2", "SIGN", 2);
        assertEquals(Integer.parseInt(sign), tran.getDataAttr("OutRec2", "CLOSE", 2));
        assertTrue(Integer.parseInt(tran.getDataValue("OutRec2", "CLOSE", 2)) > 0);
        assertTrue(tran.isMoreNextData());

        heard.clear();
        assertTrue(tran.requestNextData() > 0);
        BrokerSession.waitFor(() -> heard.contains("data OSC1001Q"));

        assertEquals("before true", heard.get(0));
        assertEquals(10, tran.getDataCount("OutRec2"));
        // the 11th trading day back from 2026-12-16
        assertEquals("20261202", tran.getDataValue("OutRec2", "DATE", 0));
    }

    @Test
    public void aRejectedInputReachesOnTranError() throws Exception {
        SmartChampTran tran = dailyPrices("ABC");

        tran.requestData(false);

        BrokerSession.waitFor(() -> heard.stream().anyMatch(h -> h.startsWith("error")));
        assertTrue(heard.contains("error 00100 \uc885\ubaa9\ucf54\ub4dc\ub97c \ud655\uc778\ud558\uc138\uc694."));
    }

    @Test
    public void aTrWithoutAReplyReachesOnTranTimeout() throws Exception {
        session.server.handlers.put("OSC1001Q", request -> null);
        SmartChampTran tran = dailyPrices("005930");
        tran.tran.request.timeout = 1000;

        tran.requestData(false);

        BrokerSession.waitFor(() -> heard.contains("timeout OSC1001Q"));
    }

    @Test
    public void realTimeRecordsArriveUntilTheRegistrationIsCancelled() throws Exception {
        List<String> prices = new ArrayList<>();
        SmartChampReal real = new SmartChampReal(RuntimeEnvironment.getApplication());
        real.initInstance(new IRealDataListener() {
            public void onRealBeforeRequest(String realId) { heard.add("before " + realId); }
            public void onRealDataReceived(String realId) {
                prices.add(real.getDataValue("OutBlock", "SHCODE", 0) + " " + real.getDataValue("OutBlock", "PRICE", 0));
            }
        });
        assertTrue(real.setQueryFile("S01"));
        real.setDataValue("InBlock", "SHCODE", 0, "005930");

        real.requestReal();

        assertEquals("before S01", heard.get(0));
        BrokerSession.waitFor(() -> prices.size() >= 2);
        assertTrue(prices.get(0).startsWith("005930 "));

        real.cancelRealData();
        BrokerSession.waitFor(() -> session.server.registeredKeys("S01").isEmpty());
        int received = prices.size();
        Thread.sleep(1000);
        BrokerSession.waitFor(() -> true);
        assertEquals(received, prices.size());
        assertFalse(prices.isEmpty());
    }
}

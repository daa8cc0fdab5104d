/*
 * Part of the stand-in brokerage server: the TR handlers and the real-time pusher of the market
 * data that the library's query, order and real-time layouts ask for. Every value is computed
 * from the request (item code, date, count, order fields) and the server's clock; nothing is a
 * fixed reply.
 *   OSC1001Q  daily prices of an item, 30 trading days back from the date asked, paged by QRY_CNT
 *             with the next date in the next keys
 *   OSO2001U  an order: checked fields, then an order number
 *   S01       real-time trades of each registered item code, pushed every 300 ms
 */
package stubs.broker;

import android.content.Context;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MarketHandlers {

    public static final int TRADING_DAYS = 30;
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private final BrokerServer server;
    private final Layout prices;
    private final Layout order;
    private final Layout trades;
    private final AtomicInteger orderNumber = new AtomicInteger(1000);
    private final AtomicInteger tick = new AtomicInteger();

    public MarketHandlers(BrokerServer server, Context context) {
        this.server = server;
        prices = new Layout(context, "OSC1001Q");
        order = new Layout(context, "OSO2001U");
        trades = new Layout(context, "S01");
    }

    /** Registers the handlers with the server and starts the pusher. */
    public static MarketHandlers install(BrokerServer server, Context context) {
        MarketHandlers handlers = new MarketHandlers(server, context);
        server.handlers.put("OSC1001Q", handlers::dailyPrices);
        server.handlers.put("OSO2001U", handlers::placeOrder);
        Thread pusher = new Thread(handlers::pushTrades, "broker-push");
        pusher.setDaemon(true);
        pusher.start();
        return handlers;
    }

    /** The item's price level, from its code. */
    static int base(String code) {
        return 10000 + Math.abs(code.hashCode() % 90000);
    }

    private BrokerServer.Reply dailyPrices(BrokerServer.TrRequest request) {
        Layout.Rows in = prices.read(request.body).get("InRec1");
        String code = in.first("SHCODE");
        if (!code.matches("\\d{6}")) {
            return BrokerServer.Reply.error("00100", "\uc885\ubaa9\ucf54\ub4dc\ub97c \ud655\uc778\ud558\uc138\uc694.");
        }
        LocalDate from;
        try {
            from = LocalDate.parse(in.first("DATE"), DAY);
        } catch (RuntimeException e) {
            return BrokerServer.Reply.error("00101", "\uc870\ud68c\uc77c\uc790\ub97c \ud655\uc778\ud558\uc138\uc694.");
        }
        int pageSize = Math.max(1, Math.min(100, parse(in.first("QRY_CNT"), 10)));
        // the next keys carry the day index to go on from
        String next = new String(request.nextKeys).trim();
        int first = next.isEmpty() ? 0 : Integer.parseInt(next);

        List<LocalDate> days = new java.util.ArrayList<>();
        for (LocalDate day = from; days.size() < TRADING_DAYS; day = day.minusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                days.add(day);
            }
        }
        Layout.Rows rows = new Layout.Rows();
        int last = Math.min(TRADING_DAYS, first + pageSize);
        for (int i = first; i < last; i++) {
            LocalDate day = days.get(i);
            int close = close(code, day);
            int previous = close(code, day.minusDays(1));
            Map<String, String> row = new HashMap<>();
            row.put("DATE", day.format(DAY));
            row.put("CLOSE", String.valueOf(close));
            row.put("SIGN", close > previous ? "2" : close < previous ? "5" : "3");
            row.put("VOLUME", String.valueOf(Math.abs((code + day).hashCode() % 1000000)));
            rows.add(row);
        }
        Map<String, String> summary = new HashMap<>();
        summary.put("SHCODE", code);
        summary.put("CNT", String.valueOf(TRADING_DAYS));
        Layout.Rows head = new Layout.Rows();
        head.add(summary);
        Map<String, Layout.Rows> out = new HashMap<>();
        out.put("OutRec1", head);
        out.put("OutRec2", rows);

        BrokerServer.Reply reply = new BrokerServer.Reply();
        reply.message = "\uc870\ud68c\uc644\ub8cc";
        reply.data = prices.write(out);
        if (last < TRADING_DAYS) {
            reply.nextKeys = String.format("%-50d", last).getBytes();
        }
        return reply;
    }

    static int close(String code, LocalDate day) {
        return base(code) + (day.getDayOfYear() * 37 + day.getYear()) % 2000 - 1000;
    }

    private BrokerServer.Reply placeOrder(BrokerServer.TrRequest request) {
        Layout.Rows in = order.read(request.body).get("InRec1");
        if (in.first("ACNO").isEmpty()) {
            return BrokerServer.Reply.error("00204", "\uacc4\uc88c\ubc88\ud638\ub97c \uc785\ub825\ud558\uc138\uc694.");
        }
        if (!in.first("SIDE").equals("1") && !in.first("SIDE").equals("2")) {
            return BrokerServer.Reply.error("00203", "\ub9e4\ub3c4/\ub9e4\uc218 \uad6c\ubd84\uc744 \ud655\uc778\ud558\uc138\uc694.");
        }
        if (parse(in.first("QTY"), 0) <= 0) {
            return BrokerServer.Reply.error("00201", "\uc8fc\ubb38\uc218\ub7c9\uc744 \ud655\uc778\ud558\uc138\uc694.");
        }
        if (parse(in.first("PRICE"), 0) <= 0) {
            return BrokerServer.Reply.error("00202", "\uc8fc\ubb38\uac00\uaca9\uc744 \ud655\uc778\ud558\uc138\uc694.");
        }
        Map<String, String> accepted = new HashMap<>(in.get(0));
        accepted.put("ORD_NO", String.valueOf(orderNumber.incrementAndGet()));
        Layout.Rows rows = new Layout.Rows();
        rows.add(accepted);
        Map<String, Layout.Rows> out = new HashMap<>();
        out.put("OutRec1", rows);
        BrokerServer.Reply reply = new BrokerServer.Reply();
        reply.message = "\uc8fc\ubb38\uc774 \uc811\uc218\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
        reply.data = order.write(out);
        return reply;
    }

    /** Every 300 ms, a trade of each registered S01 key. */
    private void pushTrades() {
        try {
            while (!server.isClosed()) {
                Thread.sleep(300);
                int now = tick.incrementAndGet();
                for (String key : server.registeredKeys("S01")) {
                    int price = base(key) + (now * 7) % 100 - 50;
                    Map<String, String> values = new HashMap<>();
                    values.put("SHCODE", key);
                    values.put("TIME", LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
                    values.put("PRICE", String.valueOf(price));
                    values.put("SIGN", price >= base(key) ? "2" : "5");
                    values.put("VOLUME", String.valueOf(now * 10));
                    Layout.Rows row = new Layout.Rows();
                    row.add(values);
                    Map<String, Layout.Rows> out = new HashMap<>();
                    out.put("OutBlock", row);
                    server.push("S01", key, trades.write(out));
                }
            }
        } catch (InterruptedException stopped) {
            // the server is gone
        }
    }

    private static int parse(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}

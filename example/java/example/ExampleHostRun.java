/*
 * Drives ExampleHost under Robolectric: it reads the login words from the example.args property,
 * sets up the activity, and then runs the main looper until the host sets done. When the host has
 * shown the developer screen, the run selects service OSC1001Q, fills the first three input
 * fields, queries, asks for the next page and prints each row's DATE and trimmed CLOSE. idleUntil
 * is the shared wait for every step. It runs the looper in 50 ms steps until its condition holds
 * or 60 seconds pass, and it returns quietly on timeout.
 */
package example;

import android.os.Looper;
import android.widget.TextView;

import app.tran.view.TranDetailView;
import app.tran.view.block.ListBlockLayout;
import app.tran.view.block.TranBlockLayout;
import app.tran.view.field.FieldValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleHost under Robolectric, which plays the device:
 * mvn -B test -Dtest=ExampleHostRun -Dexample.args="demo01 pass1234 CORP01"; with a fourth argument
 * "dev" it also uses the test screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        String args = System.getProperty("example.args", "").trim();
        if (!args.isEmpty()) {
            // The text is split on any whitespace, so "demo01 pass1234 CORP01 dev" gives four
            // words, and login[3] "dev" makes onLoginResult show the test screen.
            ExampleHost.login = args.split("\\s+");
        }
        // setup() runs onCreate, which starts the stub servers and the library's connection.
        ActivityController<ExampleHost> controller = Robolectric.buildActivity(ExampleHost.class).setup();
        // done is set last in onLoginResult, so screen is final when it is read below.
        idleUntil(() -> controller.get().done);
        TranDetailView screen = controller.get().screen;
        if (screen != null) {
            // a user's turn on the test screen: the daily prices of an item, then the next page
            screen.serviceSpinner.selectKey("OSC1001Q");
            // The service's tranInfo arrives later, so the run waits until its key is the one just
            // chosen.
            idleUntil(() -> screen.tranInfo != null && screen.tranInfo.key.equals("OSC1001Q"));
            // This drains tasks still queued on the main looper before the input block is read.
            shadowOf(Looper.getMainLooper()).idle();
            TranBlockLayout input = (TranBlockLayout) screen.inputContainer.getChildAt(0);
            // The values are an item code, today's date as yyyyMMdd, and a row count of 10.
            String[] values = {"005930", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), "10"};
            for (int i = 0; i < values.length; i++) {
                ((TextView) input.fieldViews.get(i).getFieldView()).setText(values[i]);
            }
            // The row list is taken before the query, so the waits below watch this same object.
            ListBlockLayout rows = (ListBlockLayout) screen.resultContainer.getChildAt(1);
            screen.queryButton.performClick();
            // The query should bring 10 rows, the count entered, and the next page adds 10 more,
            // making 20.
            idleUntil(() -> rows.items.size() == 10);
            screen.moreButton.performClick();
            idleUntil(() -> rows.items.size() == 20);
            for (HashMap<String, FieldValue> row : rows.items) {
                System.out.println("[host] screen row " + row.get("DATE").value + " " + row.get("CLOSE").value.trim());
            }
        }
        // destroy runs onDestroy, which releases the library and closes both stub servers.
        controller.destroy();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 seconds in nanoseconds.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep lets the socket threads progress between looper steps.
            Thread.sleep(10);
        }
    }
}

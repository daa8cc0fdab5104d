package example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleHost under Robolectric, which plays the device:
 * mvn -B test -Dtest=ExampleHostRun -Dexample.args="demo01 pass1234 CORP01"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        String args = System.getProperty("example.args", "").trim();
        if (!args.isEmpty()) {
            ExampleHost.login = args.split("\\s+");
        }
        ActivityController<ExampleHost> controller = Robolectric.buildActivity(ExampleHost.class).setup();
        long end = System.nanoTime() + 60_000_000_000L;
        while (!controller.get().done && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        controller.destroy();
    }
}

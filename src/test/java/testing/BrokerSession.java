package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ConfigStore;
import app.cache.storage.AppContextHolder;
import app.comm.packet.ConnectionManager;
import app.comm.packet.EventHandler;
import app.comm.packet.ServiceFacade;
import app.eldaren.LicenseManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.broker.BrokerServer;

/** Test helper: the library connected to a stand-in server, as the connect job joins them. */
public class BrokerSession implements AutoCloseable {

    public final BrokerServer server;
    public final List<Integer> states = new ArrayList<>();

    public BrokerSession() throws Exception {
        server = new BrokerServer();
    }

    /** Starts the connection to port and waits for nothing. */
    public void connect(int port) {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        LicenseManager.instance = null;
        // the settings that initOpenAPI makes (a releaseOpenAPI drops them)
        ConfigStore.params = new java.util.HashMap<>();
        ServiceFacade.start(true, false);
        ConnectionManager core = ServiceFacade.core;
        core.callbackHandler = new EventHandler() {
            @Override
            public void onStateChanged(int status) {
                states.add(status);
            }
        };
        core.host = "127.0.0.1";
        core.port = port;
        core.scheduleConnect();
    }

    /** Connects to the server and waits until the handshake is done. */
    public BrokerSession connected() throws InterruptedException {
        connect(server.port);
        waitFor(() -> states.contains(0));
        return this;
    }

    /** Runs the main looper, advancing its clock, until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Override
    public void close() throws Exception {
        ServiceFacade.stop();
        server.close();
    }
}

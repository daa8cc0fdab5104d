package app.client.core.data.state;

/** The states that the real-time notices keep: 0 the market's (MarketStateHolder), 1 the executions' (ChegyulState). */
public class StateRegistry {

    private static final Object[] STATES = {new MarketStateHolder(), new ChegyulState()};

    public static Object get(int index) {
        return STATES[index];
    }
}

package app.client.core.data.state;

/** The stock market's operating state from the RSS/RFS notices. */
public class MarketStateHolder {

    public String noticeGubn = "";
    public String noticeType = "";

    /** Stores the state; false when it is the one already held. */
    public boolean update(String gubn, String type) {
        if (gubn.equals(noticeGubn) && type.equals(noticeType)) {
            return false;
        }
        noticeGubn = gubn;
        noticeType = type;
        return true;
    }
}

package app.client.core.data.state;

/** The last execution notice: which feed (1 RSC ... 6 RGC) and its quantity field. */
public class ChegyulState {

    public int flag;
    public String info = "";
}

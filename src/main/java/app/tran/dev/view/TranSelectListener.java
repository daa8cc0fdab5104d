package app.tran.dev.view;

import android.content.Context;

import app.tran.view.TranDetailView;
import app.ui.keyed.KeyedSpinner;

/** The list type chosen (query, real-time, order): its groups fill the group spinner. */
public class TranSelectListener implements KeyedSpinner.ItemSelectedListener {

    public final TranDetailView view;

    public TranSelectListener(TranDetailView view) {
        this.view = view;
    }

    @Override
    public void onKeySelected(String key, String value) {
        view.selectedNode = view.rootNode.findChild(key);
        if (view.selectedNode == null) {
            return;
        }
        remember(view, view.rootNode.key, key);
        view.groupSpinner.setItemList(view.selectedNode.toPairs());
        view.groupSpinner.selectKey(recalled(view, view.selectedNode.key));
    }

    /** The choice kept in the "dev" preferences, "test.selected." and the parent's key. */
    static void remember(TranDetailView view, String parent, String key) {
        view.getContext().getSharedPreferences("dev", Context.MODE_PRIVATE).edit().putString("test.selected." + parent, key).apply();
    }

    static String recalled(TranDetailView view, String parent) {
        return view.getContext().getSharedPreferences("dev", Context.MODE_PRIVATE).getString("test.selected." + parent, "");
    }
}

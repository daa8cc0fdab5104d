package app.tran.dev.view;

import app.model.tree.TreeNode;
import app.tran.view.TranDetailView;
import app.ui.keyed.KeyedSpinner;

/**
 * A service chosen: the view shows its layout's blocks. That happens on the view's queue, as a
 * spinner's own choice is told after layout, when the whole screen is built; the service shown
 * already is not built again.
 */
public class ServiceSelectListener implements KeyedSpinner.ItemSelectedListener {

    public final TranDetailView view;

    public ServiceSelectListener(TranDetailView view) {
        this.view = view;
    }

    @Override
    public void onKeySelected(String key, String value) {
        if (view.groupNode == null) {
            return;
        }
        TranSelectListener.remember(view, view.groupNode.key, key);
        final TreeNode service = view.groupNode.findChild(key);
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.tranInfo != service) {
                    TranDetailView.applyTranInfo(view, service);
                }
            }
        });
    }
}

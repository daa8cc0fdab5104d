/*
 * Second step of the test screen's spinner chain. A chosen group becomes view.groupNode, its
 * children fill the service spinner, and the service last chosen under it is selected again.
 */
package app.tran.dev.view;

import app.tran.view.TranDetailView;
import app.ui.keyed.KeyedSpinner;

/** A group chosen: its services fill the service spinner. */
public class TypeSelectListener implements KeyedSpinner.ItemSelectedListener {

    public final TranDetailView view;

    public TypeSelectListener(TranDetailView view) {
        this.view = view;
    }

    @Override
    public void onKeySelected(String key, String value) {
        // A null selectedNode or an unknown key clears groupNode, and ServiceSelectListener then
        // ignores selections.
        view.groupNode = view.selectedNode == null ? null : view.selectedNode.findChild(key);
        if (view.groupNode == null) {
            return;
        }
        TranSelectListener.remember(view, view.selectedNode.key, key);
        view.serviceSpinner.setItemList(view.groupNode.toPairs());
        // With nothing stored yet, the recalled key is the empty string.
        view.serviceSpinner.selectKey(TranSelectListener.recalled(view, view.groupNode.key));
    }
}

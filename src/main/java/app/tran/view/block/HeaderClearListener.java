package app.tran.view.block;

import android.view.View;

/** The clear button of a one-row result block: its values are emptied. */
public class HeaderClearListener implements View.OnClickListener {

    public final FixedGroupView block;

    public HeaderClearListener(FixedGroupView block) {
        this.block = block;
    }

    @Override
    public void onClick(View view) {
        block.clearData();
    }
}

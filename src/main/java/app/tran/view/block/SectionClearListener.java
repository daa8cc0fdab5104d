package app.tran.view.block;

import android.view.View;

/** The clear button of a list block: its rows are dropped. */
public class SectionClearListener implements View.OnClickListener {

    public final ListBlockLayout block;

    public SectionClearListener(ListBlockLayout block) {
        this.block = block;
    }

    @Override
    public void onClick(View view) {
        block.clearData();
    }
}

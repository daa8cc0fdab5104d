/*
 * Empties every text input of an input block when its clear button is clicked, leaving the other
 * inputs as they are.
 */
package app.tran.view.block;

import android.view.View;
import android.widget.TextView;

import app.tran.view.field.FieldView;

/** The clear button of an input block: its inputs are emptied. */
public class BlockClearListener implements View.OnClickListener {

    public final TranBlockLayout block;

    public BlockClearListener(TranBlockLayout block) {
        this.block = block;
    }

    @Override
    public void onClick(View view) {
        for (FieldView field : block.fieldViews) {
            // Field widgets that are not TextViews keep their values.
            if (field.getFieldView() instanceof TextView) {
                ((TextView) field.getFieldView()).setText("");
            }
        }
    }
}

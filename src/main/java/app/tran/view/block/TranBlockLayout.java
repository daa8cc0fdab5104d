/*
 * Holds the layout sizes and field views of an input block. The constructor stacks children
 * vertically and converts the padding, header and row heights, and label width from dp to pixels.
 * blockInfo and fieldViews are filled by the caller.
 */
package app.tran.view.block;

import android.content.Context;
import android.widget.LinearLayout;

import app.model.tree.QueryInfo;
import app.tran.view.ViewUtil;
import app.tran.view.field.FieldView;

import java.util.ArrayList;
import java.util.List;

/** An input block: a header, then a row of label and input per field. */
public class TranBlockLayout extends LinearLayout {

    public QueryInfo.BlockInfo blockInfo;
    public int padding;
    public int headerHeight;
    public int rowHeight;
    public int labelWidth;
    /**
     * Typed as FieldView, so text boxes and account spinners can share one block.
     */
    public List<FieldView> fieldViews = new ArrayList<>();

    public TranBlockLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        padding = (int) ViewUtil.dp(context, 10);
        headerHeight = (int) ViewUtil.dp(context, 32);
        rowHeight = (int) ViewUtil.dp(context, 40);
        labelWidth = (int) ViewUtil.dp(context, 120);
    }
}

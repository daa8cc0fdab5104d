/*
 * Holds the field views of a one-row result block and fills them from a query result. In that
 * result, each block name maps to a list of rows, and each row maps field names to values. setData
 * reads only the first row, and clearData resets every view. The caller must set blockInfo and
 * fill fieldViews before calling setData, because the constructor leaves blockInfo null.
 */
package app.tran.view.block;

import android.content.Context;
import android.widget.LinearLayout;

import app.model.tree.QueryInfo;
import app.tran.view.ViewUtil;
import app.tran.view.field.FieldValue;
import app.tran.view.field.InputFieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A result block of one row: a header, then a row of label and value per field. */
public class FixedGroupView extends LinearLayout {

    public QueryInfo.BlockInfo blockInfo;
    public int padding;
    public int verticalPadding;
    public int headerHeight;
    public int labelWidth;
    public List<InputFieldView> fieldViews = new ArrayList<>();

    public FixedGroupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Sizes are converted from dp to pixels once, so they follow the device density, and the
        // int cast drops any fraction.
        padding = (int) ViewUtil.dp(context, 10);
        verticalPadding = (int) ViewUtil.dp(context, 6);
        headerHeight = (int) ViewUtil.dp(context, 32);
        labelWidth = (int) ViewUtil.dp(context, 120);
    }

    public void clearData() {
        for (InputFieldView view : fieldViews) {
            view.reset();
        }
    }

    /** Shows the first row of this block's rows in the result. */
    public void setData(HashMap<String, ArrayList<HashMap<String, FieldValue>>> result) {
        // With no entry for this block name, or an empty list, the views keep whatever they showed
        // before and nothing is reset.
        ArrayList<HashMap<String, FieldValue>> rows = result.get(blockInfo.name);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (InputFieldView view : fieldViews) {
            // A field missing from the row gives null, which setValue shows as empty text in the
            // default color.
            view.setValue(rows.get(0).get(view.getFieldName()));
        }
    }
}

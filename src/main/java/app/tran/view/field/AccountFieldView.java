/*
 * Makes a spinner of accounts act as a block field: its name comes from fieldInfo, and its value
 * is the key of the chosen item.
 */
package app.tran.view.field;

import android.content.Context;
import android.view.View;

import app.model.tree.QueryInfo;
import app.tran.view.ViewUtil;
import app.ui.keyed.ItemSpinner;

/** An account input field: the user's accounts to choose from. */
public class AccountFieldView extends ItemSpinner implements FieldView {

    public QueryInfo.FieldInfo fieldInfo;

    public AccountFieldView(Context context) {
        super(context);
    }

    public void setFieldInfo(QueryInfo.FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public View getFieldView() {
        return this;
    }

    public int getLayoutWidth() {
        return (int) ViewUtil.dp(getContext(), 200);
    }

    public String getFieldName() {
        // Before setFieldInfo is called the name is empty text, not null.
        return fieldInfo == null ? "" : fieldInfo.fieldName;
    }

    /** The chosen account's number. */
    public String getFieldValue() {
        // With nothing selected the item is null and the value is empty. The cast relies on the
        // adapter holding Item objects.
        Item item = (Item) getSelectedItem();
        return item == null ? "" : item.key;
    }
}

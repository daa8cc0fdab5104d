/*
 * Makes a one-line text box act as a block field: the name comes from fieldInfo, and the value is
 * whatever is typed, read fresh on each call.
 */
package app.tran.view.field;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import app.model.tree.QueryInfo;
import app.tran.view.ViewUtil;

/** An input field: a one-line text box. */
public class TextFieldView extends EditText implements FieldView {

    public QueryInfo.FieldInfo fieldInfo;

    public TextFieldView(Context context) {
        super(context);
        setSingleLine();
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        setTextColor(ViewUtil.textColor);
    }

    public void setFieldInfo(QueryInfo.FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public View getFieldView() {
        return this;
    }

    /**
     * A fixed 160 dp, converted to pixels on each call, so a cell wrapping this box is given that
     * width.
     */
    public int getLayoutWidth() {
        return (int) ViewUtil.dp(getContext(), 160);
    }

    public String getFieldName() {
        // Empty rather than null until setFieldInfo is called.
        return fieldInfo == null ? "" : fieldInfo.fieldName;
    }

    public String getFieldValue() {
        return getText().toString();
    }
}

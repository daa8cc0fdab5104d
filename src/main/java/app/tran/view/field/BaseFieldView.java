package app.tran.view.field;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.model.tree.QueryInfo;
import app.tran.view.ViewUtil;

/** A field shown as text: the header cell of a list, or a value of a result row. */
public abstract class BaseFieldView implements FieldView {

    public QueryInfo.FieldInfo fieldInfo;
    public final TextView text;
    /** The row whose value the view shows. */
    public int row;

    protected BaseFieldView(Context context) {
        text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setTextColor(ViewUtil.textColor);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    public void setFieldInfo(QueryInfo.FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public View getFieldView() {
        return text;
    }

    public int getLayoutWidth() {
        return (int) ViewUtil.dp(text.getContext(), 100);
    }

    public String getFieldName() {
        return fieldInfo == null ? "" : fieldInfo.fieldName;
    }

    public String getFieldValue() {
        return text.getText().toString();
    }

    public void reset() {
        text.setText("");
        text.setTextColor(ViewUtil.textColor);
    }

    /** Shows the text for the row. */
    public void bindField(String value, int row) {
        this.row = row;
        text.setText(value);
    }

    /** Shows a value in the color of its attribute: red up, blue down. */
    public void setValue(FieldValue value) {
        text.setText(value == null ? "" : value.value.trim());
        int attr = value == null ? 0 : value.attr;
        text.setTextColor(attr == 1 || attr == 2 ? Color.RED : attr == 4 || attr == 5 ? Color.BLUE : ViewUtil.textColor);
    }
}

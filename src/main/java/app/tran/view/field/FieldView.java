package app.tran.view.field;

import android.view.View;

import app.model.tree.QueryInfo;

/** A field of a block on the test screen: its view, its width, its name and value. */
public interface FieldView {

    void setFieldInfo(QueryInfo.FieldInfo fieldInfo);

    View getFieldView();

    int getLayoutWidth();

    String getFieldName();

    String getFieldValue();
}

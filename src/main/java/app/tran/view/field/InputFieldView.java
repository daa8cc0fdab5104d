package app.tran.view.field;

import android.content.Context;

/** A field of a result block. */
public class InputFieldView extends BaseFieldView {

    public InputFieldView(Context context) {
        super(context);
    }
}

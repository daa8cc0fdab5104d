package app.tran.view.field;

/** A value of a result field and its attribute (the sign of a price: 1, 2 up, 4, 5 down). */
public class FieldValue {

    public final String value;
    public final int attr;

    public FieldValue(String value, int attr) {
        this.value = value;
        this.attr = attr;
    }
}

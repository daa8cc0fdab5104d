package app.data.check;

/**
 * What a field hook is checking: the index of the field's definition.
 */
public class ValidationState {

    public int index;
}

package app.data.core;

import app.data.check.ValidationState;

/**
 * A check and an action attached to a field: validate before a request is sent, apply when the
 * field's values change.
 */
public interface FieldHook {

    boolean validate(ValidationState state);

    void apply(ValidationState state);
}

/*
 * Holds one named setting: a kind code, a default value, a current value, an optional minimum, a
 * tag and enabled and visible flags. Both constructors go through init, so value always starts as
 * the default until setValue replaces it.
 */
package com.dorbefen.locationmanager.config;

import androidx.annotation.Nullable;

class Command {

    /**
     * Codes stored in kind; nothing in this class checks that defaultValue or value matches the
     * chosen code.
     */
    public static final int KIND_STRING = 0;
    public static final int KIND_INT = 1;
    public static final int KIND_FLOAT = 2;
    public static final int KIND_BOOLEAN = 3;
    public static final int KIND_LONG = 4;
    public static final int KIND_JSON_OBJECT = 5;
    public static final int KIND_JSON_ARRAY = 6;

    public String name;
    public int kind;

    public String tag = null;
    public Boolean enabled = false;
    public Boolean visible = false;

    public Object defaultValue;
    public Object value;
    public Object minimum;

    public Command(String name, int kind, Object defaultValue) {
        this.init(name, kind, defaultValue);
    }

    /**
     * A null enabled, visible or minimum keeps the field's initial value (false, false, null),
     * while tag is assigned even when null.
     */
    public Command(String name, int kind, Object defaultValue, @Nullable Object minimum, @Nullable String tag, @Nullable Boolean enabled, @Nullable Boolean visible) {
        this.init(name, kind, defaultValue);
        this.tag = tag;
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (visible != null) {
            this.visible = visible;
        }
        if (minimum != null) {
            this.minimum = minimum;
        }
    }

    private void init(String name, int kind, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.defaultValue = defaultValue;
        // Only the reference is shared here, so a mutable default object and the current value are
        // the same instance until setValue is called.
        this.value = this.defaultValue;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

package com.dorbefen.locationmanager.config;

import androidx.annotation.Nullable;

class Command {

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

    public Object source;
    public Object value;
    public Object extra;

    public Command(String name, int kind, Object source) {
        this.init(name, kind, source);
    }

    public Command(String name, int kind, Object source, @Nullable Object extra, @Nullable String tag, @Nullable Boolean enabled, @Nullable Boolean visible) {
        this.init(name, kind, source);
        this.tag = tag;
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (visible != null) {
            this.visible = visible;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    private void init(String name, int kind, Object source) {
        this.name = name;
        this.kind = kind;
        this.source = source;
        this.value = this.source;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

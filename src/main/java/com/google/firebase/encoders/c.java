package com.google.firebase.encoders;

/**
 * Names one field of an encoded object.
 */
public final class c {
    private final String a;

    public c(String name) {
        this.a = name;
    }

    public String a() {
        return this.a;
    }
}

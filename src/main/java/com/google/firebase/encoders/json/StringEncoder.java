/*
 * A single shared String value encoder; the private constructor leaves instance() as the only way
 * to get it, and each call hands the value and its context on to d.encodeString.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.f;
import com.google.firebase.encoders.g;

import java.io.IOException;

final class StringEncoder implements f<String> {

    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static f<String> instance() {
        return INSTANCE;
    }

    @Override
    public void a(String value, g context) throws IOException {
        d.encodeString(value, context);
    }
}

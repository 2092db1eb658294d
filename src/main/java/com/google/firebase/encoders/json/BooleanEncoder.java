/*
 * A single shared Boolean value encoder; the private constructor leaves instance() as the only way
 * to get it, and each call hands the value and its context on to d.encodeBoolean.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.f;
import com.google.firebase.encoders.g;

import java.io.IOException;

final class BooleanEncoder implements f<Boolean> {

    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static f<Boolean> instance() {
        return INSTANCE;
    }

    @Override
    public void a(Boolean value, g context) throws IOException {
        d.encodeBoolean(value, context);
    }
}

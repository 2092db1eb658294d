/*
 * A stateless d encoder for any object, kept as one shared instance; encoding an object hands it
 * and its e context to throwMissingEncoder on this package's d.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.e;

import java.io.IOException;

final class DefaultFallbackEncoder implements com.google.firebase.encoders.d<Object> {

    private static final DefaultFallbackEncoder INSTANCE = new DefaultFallbackEncoder();

    /**
     * Private, so instance() returns the only object of this class.
     */
    private DefaultFallbackEncoder() {
    }

    public static com.google.firebase.encoders.d<Object> instance() {
        return INSTANCE;
    }

    @Override
    public void a(Object object, e context) throws IOException {
        d.throwMissingEncoder(object, context);
    }
}

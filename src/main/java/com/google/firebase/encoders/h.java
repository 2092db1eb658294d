package com.google.firebase.encoders;

import java.io.IOException;

/**
 * Common base of d and f: writes one value into a context.
 */
public interface h<V, C> {

    void a(V value, C context) throws IOException;
}

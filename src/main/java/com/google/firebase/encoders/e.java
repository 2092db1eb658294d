/*
 * Chainable field sink: each method adds one named value and returns the sink for the next call,
 * and the String-keyed overloads are deprecated in favour of c field descriptors.
 */
package com.google.firebase.encoders;

import java.io.IOException;

public interface e {

    @Deprecated
    e a(String name, boolean value) throws IOException;

    @Deprecated
    e b(String name, long value) throws IOException;

    @Deprecated
    e c(String name, int value) throws IOException;

    e d(c field, long value) throws IOException;

    @Deprecated
    e g(String name, Object value) throws IOException;

    e h(c field, Object value) throws IOException;
}

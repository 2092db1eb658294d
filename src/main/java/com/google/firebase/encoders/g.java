/*
 * Context that writes one bare string or boolean, returning itself for chaining.
 */
package com.google.firebase.encoders;

import java.io.IOException;

public interface g {

    g e(String value) throws IOException;

    g f(boolean value) throws IOException;
}

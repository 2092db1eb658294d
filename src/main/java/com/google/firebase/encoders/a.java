package com.google.firebase.encoders;

import java.io.IOException;
import java.io.Writer;

/**
 * Turns an object into JSON text, or writes that text to a Writer.
 */
public interface a {

    String a(Object obj);

    void b(Object obj, Writer writer) throws IOException;
}

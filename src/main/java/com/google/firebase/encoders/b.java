package com.google.firebase.encoders;

/**
 * Thrown when an object cannot be encoded, e.g. when no encoder is registered for its type.
 */
public final class b extends RuntimeException {

    public b(String message) {
        super(message);
    }
}

package com.google.firebase.encoders.config;

/**
 * A bundle of encoder registrations, applied to a b.
 */
public interface a {

    void a(b<?> config);
}

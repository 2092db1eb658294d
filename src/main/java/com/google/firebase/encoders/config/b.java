/*
 * Registers an object encoder for a class and returns itself, so registrations chain.
 */
package com.google.firebase.encoders.config;

public interface b<T extends b<T>> {

    <U> T a(Class<U> type, com.google.firebase.encoders.d<? super U> encoder);
}

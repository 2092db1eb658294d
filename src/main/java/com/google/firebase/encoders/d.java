package com.google.firebase.encoders;

/**
 * Writes the fields of an object into the e context; the object is written as a JSON object.
 */
public interface d<T> extends h<T, e> {
}

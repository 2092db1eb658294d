package com.google.firebase.encoders;

/**
 * Writes a value as a single primitive through the g context.
 */
public interface f<T> extends h<T, g> {
}

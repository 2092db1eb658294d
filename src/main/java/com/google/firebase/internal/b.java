/*
 * Wraps a single token string as a value object, so two instances are equal and hash alike exactly
 * when their tokens match, and toString shows the token.
 */
package com.google.firebase.internal;

import com.google.android.gms.common.internal.Objects;

public class b {
    private String token;

    public b(String token) {
        this.token = token;
    }

    public boolean equals(Object other) {
        if (!(other instanceof b)) {
            return false;
        } else {
            b that = (b) other;
            return Objects.equal(this.token, that.token);
        }
    }

    public int hashCode() {
        return Objects.hashCode(this.token);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }
}

package com.google.firebase.internal;

import com.google.android.gms.common.internal.p;

public class b {
    private String a;

    public b(String token) {
        this.a = token;
    }

    /**
     * Equality and hash both depend only on the token, so they stay consistent.
     */
    public boolean equals(Object other) {
        if (!(other instanceof b)) {
            return false;
        } else {
            b that = (b) other;
            return p.a(this.a, that.a);
        }
    }

    public int hashCode() {
        return p.b(this.a);
    }

    public String toString() {
        return p.c(this).a("token", this.a).toString();
    }
}

package com.google.firebase.encoders.json;

import com.google.firebase.encoders.f;
import com.google.firebase.encoders.g;

import java.io.IOException;

final class c implements f {

    private static final c a = new c();

    private c() {
    }

    public static f b() {
        return a;
    }

    @Override
    public void a(Object value, Object context) throws IOException {
        // The unchecked cast holds because d's constructor registers this only for Boolean.class.
        d.access$600((Boolean) value, (g) context);
    }
}

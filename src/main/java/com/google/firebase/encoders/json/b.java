package com.google.firebase.encoders.json;

import com.google.firebase.encoders.f;
import com.google.firebase.encoders.g;

import java.io.IOException;

final class b implements f {

    private static final b a = new b();

    private b() {
    }

    public static f b() {
        return a;
    }

    @Override
    public void a(Object value, Object context) throws IOException {
        // The unchecked cast holds because d's constructor registers this only for String.class.
        d.access$500((String) value, (g) context);
    }
}

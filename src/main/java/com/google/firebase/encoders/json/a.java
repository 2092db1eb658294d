package com.google.firebase.encoders.json;

import java.io.IOException;

final class a implements com.google.firebase.encoders.d {

    private static final a a = new a();

    private a() {
    }

    public static com.google.firebase.encoders.d b() {
        return a;
    }

    @Override
    public void a(Object object, Object context) throws IOException {
        // Fallback for types with no registered encoder; it always throws and never writes output.
        d.access$400(object, (com.google.firebase.encoders.e) context);
    }
}

package com.google.firebase.encoders.json;

import com.google.firebase.encoders.f;
import com.google.firebase.encoders.g;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class d implements com.google.firebase.encoders.config.b<d> {

    private static final com.google.firebase.encoders.d<Object> a_4 = a.b();
    private static final f<String> b_3 = com.google.firebase.encoders.json.b.b();
    private static final f<Boolean> c_3 = c.b();
    private static final b d_4 = new b();
    private final Map<Class<?>, com.google.firebase.encoders.d<?>> e = new HashMap<Class<?>, com.google.firebase.encoders.d<?>>();
    private final Map<Class<?>, f<?>> f = new HashMap<Class<?>, f<?>>();
    /**
     * Starts as the shared a instance, whose method always throws for any object.
     */
    private com.google.firebase.encoders.d<Object> g = a_4;
    private boolean h = false;

    /**
     * Defaults go through m, so a later a(...) call for one of these types replaces the default.
     */
    public d() {
        this.m(String.class, b_3);
        this.m(Boolean.class, c_3);
        this.m(Date.class, d_4);
    }

    static void access$400(Object object, com.google.firebase.encoders.e context) throws IOException {
        // object must be non-null, or getClass() throws NullPointerException before this message
        // is built.
        throw new com.google.firebase.encoders.b("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    }

    static void access$500(String value, g context) throws IOException {
        context.e(value);
    }

    static void access$600(Boolean value, g context) throws IOException {
        context.f(value);
    }

    public com.google.firebase.encoders.a f() {
        return new com.google.firebase.encoders.a() {
            @Override
            public String a(Object obj) {
                StringWriter writer = new StringWriter();

                // Any IOException is dropped; the result holds whatever reached the writer before
                // it.
                try {
                    b(obj, writer);
                } catch (IOException ignored) {
                }

                return writer.toString();
            }

            @Override
            public void b(Object obj, Writer writer) throws IOException {
                // The fields are read on each call, so a later h(...) affects calls made after it.
                e jsonWriter = new e(writer, d.this.e, d.this.f, d.this.g, d.this.h);
                jsonWriter.k(obj, false);
                jsonWriter.t();
            }
        };
    }

    public d g(com.google.firebase.encoders.config.a configurator) {
        configurator.a(this);
        return this;
    }

    public d h(boolean ignoreNull) {
        this.h = ignoreNull;
        return this;
    }

    @Override
    public <T> d a(Class<T> type, com.google.firebase.encoders.d<? super T> encoder) {
        // A type sits in at most one of the two maps; registering one kind removes the other.
        this.e.put(type, encoder);
        this.f.remove(type);
        return this;
    }

    public <T> d m(Class<T> type, f<? super T> encoder) {
        this.f.put(type, encoder);
        this.e.remove(type);
        return this;
    }

    private static final class b implements f<Date> {

        private static final DateFormat a;

        static {
            // Locale.US keeps the digits ASCII whatever the device locale; the trailing Z is a
            // literal.
            a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // Formatting happens in UTC, so the literal Z suffix matches the time shown.
            a.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private b() {
        }

        @Override
        public void a(Date date, g context) throws IOException {
            context.e(a.format(date));
        }
    }
}

/*
 * Builds a JSON encoder from per-class encoders that are registered through chained calls. Each
 * class maps to either an object encoder or a value encoder, never both, and String, Boolean and
 * Date start with value encoders. The encoder returned by f() reads the registries, the fallback
 * and the null flag each time it writes. Registrations made after f() therefore still affect later
 * output. Writing passes the root object to a JsonEncoderContext and then flushes it.
 */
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

    private static final com.google.firebase.encoders.d<Object> DEFAULT_FALLBACK_ENCODER = DefaultFallbackEncoder.instance();
    private static final f<String> STRING_ENCODER = StringEncoder.instance();
    private static final f<Boolean> BOOLEAN_ENCODER = BooleanEncoder.instance();
    private static final TimestampEncoder TIMESTAMP_ENCODER = new TimestampEncoder();
    /**
     * With valueEncoders this map holds at most one encoder per class, because a() and m() each
     * remove the class from the other map.
     */
    private final Map<Class<?>, com.google.firebase.encoders.d<?>> objectEncoders = new HashMap<Class<?>, com.google.firebase.encoders.d<?>>();
    private final Map<Class<?>, f<?>> valueEncoders = new HashMap<Class<?>, f<?>>();
    /**
     * Starts as the shared DefaultFallbackEncoder, whose method always throws for any object.
     */
    private com.google.firebase.encoders.d<Object> fallbackEncoder = DEFAULT_FALLBACK_ENCODER;
    private boolean ignoreNullValues = false;

    /**
     * Registers value encoders for the three built-in types; a later a() call for String, Boolean
     * or Date replaces them with an object encoder.
     */
    public d() {
        this.m(String.class, STRING_ENCODER);
        this.m(Boolean.class, BOOLEAN_ENCODER);
        this.m(Date.class, TIMESTAMP_ENCODER);
    }

    /**
     * Throws for any object and names its canonical class, e.g. "Couldn't find encoder for type
     * java.util.UUID"; the context is not used.
     */
    static void throwMissingEncoder(Object object, com.google.firebase.encoders.e context) throws IOException {
        throw new com.google.firebase.encoders.b("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    }

    static void encodeString(String value, g context) throws IOException {
        context.e(value);
    }

    static void encodeBoolean(Boolean value, g context) throws IOException {
        context.f(value);
    }

    public com.google.firebase.encoders.a f() {
        return new com.google.firebase.encoders.a() {
            @Override
            public String a(Object obj) {
                StringWriter writer = new StringWriter();

                try {
                    b(obj, writer);
                } catch (IOException ignored) {
                }

                return writer.toString();
            }

            @Override
            public void b(Object obj, Writer writer) throws IOException {
                JsonEncoderContext jsonWriter = new JsonEncoderContext(writer, d.this.objectEncoders, d.this.valueEncoders, d.this.fallbackEncoder, d.this.ignoreNullValues);
                // Flushing after the root write makes sure buffered output has reached the
                // caller's Writer before b() returns.
                jsonWriter.write(obj, false);
                jsonWriter.flush();
            }
        };
    }

    public d g(com.google.firebase.encoders.config.a configurator) {
        configurator.a(this);
        return this;
    }

    public d h(boolean ignoreNull) {
        this.ignoreNullValues = ignoreNull;
        return this;
    }

    @Override
    public <T> d a(Class<T> type, com.google.firebase.encoders.d<? super T> encoder) {
        this.objectEncoders.put(type, encoder);
        this.valueEncoders.remove(type);
        return this;
    }

    public <T> d m(Class<T> type, f<? super T> encoder) {
        this.valueEncoders.put(type, encoder);
        this.objectEncoders.remove(type);
        return this;
    }

    private static final class TimestampEncoder implements f<Date> {

        private static final DateFormat FORMAT;

        static {
            // Formats in UTC with milliseconds and a literal Z, e.g. epoch 0 becomes
            // 1970-01-01T00:00:00.000Z; Locale.US fixes the locale whatever the device setting.
            FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private TimestampEncoder() {
        }

        @Override
        public void a(Date date, g context) throws IOException {
            context.e(FORMAT.format(date));
        }
    }
}

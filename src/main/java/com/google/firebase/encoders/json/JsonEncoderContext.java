/*
 * write(...) chooses how to encode a value by its exact runtime class, in a fixed order: a
 * registered object encoder, then a registered value encoder, then built-in handling of numbers,
 * arrays, collections, maps and enums, and last the fallback encoder. Object encoders call back
 * into the named-member methods (a, b, c, d, g, h), which write the name and recurse into
 * write(...), while value encoders call e or f for a bare value. Text goes to the writer as it is
 * produced, with no tree built in between. One flag, first, is shared by every nesting level and
 * decides whether a comma goes before the next member.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.b;
import com.google.firebase.encoders.c;
import com.google.firebase.encoders.e;
import com.google.firebase.encoders.f;
import com.google.firebase.encoders.g;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes JSON text to a Writer: objects through the registered object encoders, values through
 * the value encoders. Each object or array is closed before write(...) returns.
 */
final class JsonEncoderContext implements e, g {

    private final Writer writer;
    /**
     * Looked up with the value's exact runtime class, so an encoder registered for a superclass or
     * interface is never found for a subclass.
     */
    private final Map<Class<?>, com.google.firebase.encoders.d<?>> objectEncoders;
    private final Map<Class<?>, f<?>> valueEncoders;
    /**
     * Used for any non-null value that no map entry and no built-in branch handles; it is wrapped
     * in braces unless inline is set.
     */
    private final com.google.firebase.encoders.d<Object> fallbackEncoder;
    /**
     * When true, g(...) drops a member whose value is null, name and all; null array or collection
     * elements are still written as null.
     */
    private final boolean ignoreNullValues;
    /**
     * True until something is written in the object or array open now (no comma needed yet).
     */
    private boolean first = true;

    JsonEncoderContext(Writer writer, Map<Class<?>, com.google.firebase.encoders.d<?>> objectEncoders, Map<Class<?>, f<?>> valueEncoders, com.google.firebase.encoders.d<Object> fallbackEncoder, boolean ignoreNullValues) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Writes o as one JSON value; with inline, an object encoder's fields go into the object
     * open now instead of a new one.
     */
    @SuppressWarnings("unchecked")
    JsonEncoderContext write(Object o, boolean inline) throws IOException {
        // Both maps are consulted, but a class present in both is handled by its object encoder,
        // since that branch is tested first.
        com.google.firebase.encoders.d<Object> objectEncoder = o == null ? null : (com.google.firebase.encoders.d<Object>) this.objectEncoders.get(o.getClass());
        f<Object> valueEncoder = o == null ? null : (f<Object>) this.valueEncoders.get(o.getClass());
        if (o == null) {
            this.writer.write("null");
        } else if (objectEncoder != null) {
            this.object(objectEncoder, o, inline);
        } else if (valueEncoder != null) {
            valueEncoder.a(o, this);
        } else if (o instanceof Number) {
            // A Number reaches here only when neither map holds an encoder for its class.
            this.number((Number) o);
        } else if (o.getClass().isArray()) {
            // open() resets first so the first element gets no leading comma.
            this.open('[');
            // Array.get boxes primitive elements, so an int[] holding 1 and 2 is written as [1,2]
            // through the Number branch.
            for (int i = 0; i < Array.getLength(o); i++) {
                this.element(Array.get(o, i));
            }
            // close() sets first to false, which is right for the enclosing level because this
            // array is now one of its members.
            this.close(']');
        } else if (o instanceof Collection) {
            this.open('[');
            for (Object item : (Collection<?>) o) {
                this.element(item);
            }
            this.close(']');
        } else if (o instanceof Map) {
            this.open('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    // The first non-String key throws b after the opening brace and any earlier
                    // entries have already gone to the writer.
                    throw new b("Map keys must be strings, got " + entry.getKey());
                }
                // Each entry goes through g, so with ignoreNullValues set an entry whose value is
                // null is left out.
                this.g((String) entry.getKey(), entry.getValue());
            }
            this.close('}');
        } else if (o instanceof Enum) {
            // An enum is written as its constant name in quotes, e.g. a constant RED becomes
            // "RED".
            this.e(((Enum<?>) o).name());
        } else {
            // No encoder for this type: the fallback encoder, which by default throws.
            this.object(this.fallbackEncoder, o, inline);
        }
        return this;
    }

    /**
     * Nothing in write(...) flushes the writer, so callers must call this to push buffered text
     * out.
     */
    void flush() throws IOException {
        this.writer.flush();
    }

    /**
     * name(...) writes the comma if needed, the quoted name and the colon; the value follows as
     * true or false.
     */
    @Override
    public JsonEncoderContext a(String name, boolean value) throws IOException {
        this.name(name);
        this.writer.write(String.valueOf(value));
        return this;
    }

    @Override
    public JsonEncoderContext b(String name, long value) throws IOException {
        this.name(name);
        this.writer.write(Long.toString(value));
        return this;
    }

    @Override
    public JsonEncoderContext c(String name, int value) throws IOException {
        return this.b(name, value);
    }

    @Override
    public JsonEncoderContext d(c field, long value) throws IOException {
        return this.b(field.a(), value);
    }

    @Override
    public JsonEncoderContext g(String name, Object value) throws IOException {
        if (value == null && this.ignoreNullValues) {
            return this;
        }
        this.name(name);
        return this.write(value, false);
    }

    @Override
    public JsonEncoderContext h(c field, Object value) throws IOException {
        return this.g(field.a(), value);
    }

    @Override
    public JsonEncoderContext e(String value) throws IOException {
        if (value == null) {
            this.writer.write("null");
            return this;
        }
        this.writer.write('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    this.writer.write("\\\"");
                    break;
                case '\\':
                    this.writer.write("\\\\");
                    break;
                case '\n':
                    this.writer.write("\\n");
                    break;
                case '\r':
                    this.writer.write("\\r");
                    break;
                case '\t':
                    this.writer.write("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        this.writer.write(String.format("\\u%04x", (int) ch));
                    } else {
                        this.writer.write(ch);
                    }
            }
        }
        this.writer.write('"');
        return this;
    }

    @Override
    public JsonEncoderContext f(boolean value) throws IOException {
        this.writer.write(String.valueOf(value));
        return this;
    }

    /**
     * With inline set, the encoder writes its fields into the object that is open now and gets no
     * braces of its own. Otherwise it gets a new pair, and open() resets first so its first field
     * has no comma.
     */
    private void object(com.google.firebase.encoders.d<Object> encoder, Object o, boolean inline) throws IOException {
        if (inline) {
            encoder.a(o, this);
            return;
        }
        this.open('{');
        encoder.a(o, this);
        this.close('}');
    }

    private void number(Number number) throws IOException {
        // Only Double and Float can hold NaN or infinity, which JSON cannot express, so these
        // throw b; every other number is written with its toString().
        if ((number instanceof Double || number instanceof Float) && (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue()))) {
            throw new b("JSON has no value for the number " + number);
        }
        this.writer.write(number.toString());
    }

    /**
     * Starting a container resets first, so its first member gets no comma.
     */
    private void open(char bracket) throws IOException {
        this.writer.write(bracket);
        this.first = true;
    }

    /**
     * A closed container counts as a member of the enclosing level, so the next sibling there
     * needs a comma.
     */
    private void close(char bracket) throws IOException {
        this.writer.write(bracket);
        this.first = false;
    }

    /**
     * A comma goes before every element except the first, e.g. three elements come out as x,y,z.
     */
    private void element(Object item) throws IOException {
        if (!this.first) {
            this.writer.write(',');
        }
        this.first = false;
        this.write(item, false);
    }

    /**
     * The caller writes the value right after the colon; the name itself is escaped like any other
     * string.
     */
    private void name(String name) throws IOException {
        if (!this.first) {
            this.writer.write(',');
        }
        this.first = false;
        this.e(name);
        this.writer.write(':');
    }
}

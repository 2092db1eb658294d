/*
 * Checks the exact JSON text expected for small Order and Line objects set up in builder(). It
 * covers escaped strings, a Date written as a UTC timestamp with milliseconds, nested lists and a
 * boolean worked out from qty. It also checks null fields kept or left out, the error for a type
 * nothing was set up for, and which of two setups for Date gives the output.
 */
package com.google.firebase.encoders.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.c;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class JsonEncoderTest {

    /**
     * Field names reused by the Order setup; the Line setup creates its names inline.
     */
    private static final c ID = new c("id");
    private static final c PLACED = new c("placed");
    private static final c LINES = new c("lines");
    private static final c NOTE = new c("note");

    static final class Line {
        final String sku;
        final int qty;

        Line(String sku, int qty) {
            this.sku = sku;
            this.qty = qty;
        }
    }

    static final class Order {
        final String id;
        final Date placed;
        final List<Line> lines;
        final String note;

        Order(String id, Date placed, List<Line> lines, String note) {
            this.id = id;
            this.placed = placed;
            this.lines = lines;
            this.note = note;
        }
    }

    static final class Unknown {
    }

    /**
     * Each call starts from new d(), so settings one test adds never carry over to another test.
     */
    private static d builder() {
        return new d()
                .a(Order.class, (order, ctx) -> ctx.h(ID, order.id).h(PLACED, order.placed).h(LINES, order.lines).h(NOTE, order.note))
                .a(Line.class, (line, ctx) -> ctx.h(new c("sku"), line.sku).d(new c("qty"), line.qty).a("paid", line.qty > 1));
    }

    @Test
    public void encodesRegisteredObjectWithNestedValuesAndDate() {
        // The id holds a quote and a newline, both expected as escaped text, and note is null.
        Order order = new Order("A-\"7\"\n", new Date(1700000000123L), Arrays.asList(new Line("TV", 2), new Line("SIM", 1)), null);

        // qty 2 is expected as "paid":true and qty 1 as "paid":false, because paid is computed as
        // qty > 1.
        assertEquals("{\"id\":\"A-\\\"7\\\"\\n\",\"placed\":\"2023-11-14T22:13:20.123Z\","
                        + "\"lines\":[{\"sku\":\"TV\",\"qty\":2,\"paid\":true},{\"sku\":\"SIM\",\"qty\":1,\"paid\":false}],\"note\":null}",
                builder().f().a(order));
    }

    @Test
    public void skipsNullFieldsOnlyWhenAsked() {
        Order order = new Order("B", new Date(0), Collections.<Line>emptyList(), null);

        assertEquals("{\"id\":\"B\",\"placed\":\"1970-01-01T00:00:00.000Z\",\"lines\":[],\"note\":null}", builder().f().a(order));
        // With h(true), the same order is expected without the null note, while the empty list is
        // still written as [].
        assertEquals("{\"id\":\"B\",\"placed\":\"1970-01-01T00:00:00.000Z\",\"lines\":[]}", builder().h(true).f().a(order));
    }

    @Test
    public void unregisteredTypeFails() {
        // The unknown object sits inside a map, so the failure is expected while writing a nested
        // value. The message names the class with a dot before the nested class name.
        com.google.firebase.encoders.b error = assertThrows(com.google.firebase.encoders.b.class,
                () -> builder().f().a(Collections.singletonMap("x", new Unknown())));

        assertEquals("Couldn't find encoder for type com.google.firebase.encoders.json.JsonEncoderTest.Unknown", error.getMessage());
    }

    @Test
    public void objectEncoderReplacesValueEncoder() {
        d replaced = new d().a(Date.class, (date, ctx) -> ctx.d(new c("millis"), date.getTime()));

        // With Date set up through a(), the date is expected as an object holding its millis.
        assertEquals("{\"millis\":5}", replaced.f().a(new Date(5)));
        // A builder with no Date setup writes the date as a quoted timestamp.
        assertEquals("\"1970-01-01T00:00:00.005Z\"", new d().f().a(new Date(5)));
        // After m() on the same builder, the expected output is the plain string "5 ms" instead of
        // the object.
        assertEquals("\"5 ms\"", replaced.m(Date.class, (date, ctx) -> ctx.e(date.getTime() + " ms")).f().a(new Date(5)));
    }
}

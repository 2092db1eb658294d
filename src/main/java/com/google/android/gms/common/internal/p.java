package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class p {

    private p() {
    }

    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static int b(Object... values) {
        return Arrays.hashCode(values);
    }

    public static a c(Object instance) {
        return new a(instance);
    }

    /**
     * Builds "SimpleClassName{name=value, ...}".
     */
    public static final class a {
        private final Object a;
        private final List<String> b = new ArrayList<String>();

        private a(Object instance) {
            this.a = instance;
        }

        public a a(String name, Object value) {
            this.b.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            return this.a.getClass().getSimpleName() + "{" + String.join(", ", this.b) + "}";
        }
    }
}

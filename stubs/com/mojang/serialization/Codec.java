// Stand-in for the Minecraft host's serialization library: turns a value into saved data and back.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = of(v -> v, saved -> ((Number) saved).intValue());

    Object encode(A value);

    A decode(Object saved);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Object saved) {
                return decoder.apply(saved);
            }
        };
    }
}

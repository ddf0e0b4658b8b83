package com.tallelix.cg.writers;

import haxe.lang.StringExt;
import haxe.root.Array;

import java.util.function.BiFunction;

// raises the first letter of each dash-separated part, but lowers the first part's when the flag is false
public class Fun_d37d4e4f implements BiFunction<Integer, String, String> {
    public Fun_d37d4e4f(final Array<Object> flagHolder) {
        __hx_ctor(this, flagHolder);
    }

    public static void __hx_ctor(final Fun_d37d4e4f fun, final Array<Object> flagHolder) {
        fun.flagHolder = flagHolder;
    }

    public Array<Object> flagHolder;

    @Override
    public String apply(final Integer idx, final String item) {
        final String first = StringExt.substr(item, 0, 1);
        final boolean lower = idx == 0 && !haxe.lang.Runtime.toBool(flagHolder.__get(0));
        return (lower ? first.toLowerCase() : first.toUpperCase()) + StringExt.substr(item, 1, null);
    }
}

package com.tallelix.cg.writers;

import haxe.lang.Runtime;
import haxe.lang.StringExt;
import haxe.root.Array;

import java.util.function.BiFunction;

// raises the first letter of each dash-separated part, but lowers the first part's when the flag is false
public class CamelCasePart implements BiFunction<Integer, String, String>
{
    /**
     * A one-element holder read on each call, so a change to it reaches later calls.
     */
    public Array<Object> flagHolder;

    public CamelCasePart(Array<Object> flagHolder)
    {
        __hx_ctor(this, flagHolder);
    }

    public static void __hx_ctor(CamelCasePart part, Array<Object> flagHolder)
    {
        part.flagHolder = flagHolder;
    }

    @Override
    public String apply(Integer idx, String item)
    {
        String first = StringExt.substr(item, 0, 1);
        // Only the first part may be lowered; with the flag false, "nick" and "name" become "nick"
        // and "Name".
        boolean lower = idx == 0 && !Runtime.toBool(flagHolder.__get(0));
        return (lower ? first.toLowerCase() : first.toUpperCase()) + StringExt.substr(item, 1, null);
    }
}

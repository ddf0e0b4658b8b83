package com.tallelix.cg.writers;

import haxe.lang.Runtime;

import java.util.function.Function;

// turns a case's name n into the parameter "nMatcher:Function" of the generated match(...)
public class MatcherParam implements Function<Object, String>
{
    public static MatcherParam __hx_current;

    @Override
    public String apply(Object n)
    {
        // For example, "idle" gives "idleMatcher:Function".
        return Runtime.toString(n) + "Matcher:Function";
    }
}

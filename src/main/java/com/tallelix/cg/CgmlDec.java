package com.tallelix.cg;

import haxe.lang.HxObject;

// What the parser read for a property, kept until type names are resolved
public class CgmlDec extends HxObject
{
}

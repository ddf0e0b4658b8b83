/*
 * Holds a name and a type under a uid drawn from one static counter, so each construction, clones
 * included, takes the next number; Ast.parents keys models by that uid.
 */
package com.tallelix.cg;

import haxe.lang.EmptyObject;
import haxe.lang.HxObject;

public class BaseType extends HxObject
{
	public BaseType(String name, Node type)
	{
		BaseType.__hx_ctor(this, name, type);
	}

	public static void __hx_ctor(BaseType me, String name, Node type)
	{
		me.uid = BaseType.__lastUid++;
		me.name = name;
		me.type = type;
	}

	// Models, properties and variants take their uid from this counter
	public static int __lastUid = 0;

	public int uid;
	public String name;
	public Node type;

	/**
	 * The copy gets a fresh uid from the counter, not this one's.
	 */
	public BaseType clone()
	{
		return new BaseType(name, type);
	}

	public BaseType(EmptyObject empty)
	{
	}

}

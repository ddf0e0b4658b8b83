/*
 * A model's parent is stored in the inherited type field, which Ast.load fills after reading;
 * getFullProperties follows that chain upward by recursion, and a chain ends at any type that is
 * not a model, such as Void or a list.
 */
package com.tallelix.cg;

import haxe.FastList;
import haxe.lang.EmptyObject;
import haxe.root.Array;
import haxe.root.List;

public class Model extends BaseType
{
	public Model(String name, String ns, boolean typed)
	{
		super(EmptyObject.EMPTY);
		Model.__hx_ctor(this, name, ns, typed);
	}

	public static void __hx_ctor(Model me, String name, String ns, boolean typed)
	{
		// what it extends is resolved once every namespace is read
		BaseType.__hx_ctor(me, name, Node.Void);
		me.ns = ns;
		me.typed = typed;
		me.properties = new FastList<Prop>();
		me.annotations = new List<String>();
	}

	public String ns;
	public boolean typed;
	public FastList<Prop> properties;
	public List<String> annotations;

	// its own properties and those it inherits, the ancestors' first when parentFirst is true
	public Array<Prop> getFullProperties(Object parentFirst)
	{
		// Recursion stops at the first ancestor that is not a model, e.g. "profiles :
		// slist<user-profile>" inherits nothing.
		Model parent = Ast.getNodeModel(this.type);
		Array<Prop> inherited = (parent == null) ? new Array<Prop>() : parent.getFullProperties(parentFirst);
		// Ancestors first reuses the inherited array and appends the own properties to it;
		// otherwise a new array takes the own properties and the inherited ones follow. For admin
		// : user-profile, true gives nick-name, tags, level and false gives level, nick-name,
		// tags.
		Array<Prop> rv = haxe.lang.Runtime.toBool(parentFirst) ? inherited : new Array<Prop>();
		for (Prop prop : this.properties)
		{
			rv.push(prop);
		}

		// Identity tells the two cases apart; in the ancestors-first case the inherited properties
		// are already in the array.
		if (rv != inherited)
		{
			for (Prop prop : inherited)
			{
				rv.push(prop);
			}

		}

		return rv;
	}


	/**
	 * A membership test over inherited properties too, where order is of no concern; the type is
	 * compared by its true name, so any list of count width byte matches "blist".
	 */
	public boolean hasPropertyUnsafe(String name, String typeName)
	{
		for (Prop prop : this.getFullProperties(null))
		{
			if (prop.name.equals(name) && Ast.getNodeTrueName(prop.type).equals(typeName))
			{
				return true;
			}

		}

		return false;
	}


	public Model(EmptyObject empty)
	{
		super(EmptyObject.EMPTY);
	}

}

/*
 * Variant is a named, namespaced record with a typed flag, a numeric uid, a list of Prop entries
 * and a list of annotation strings. Each instance built through __hx_ctor takes its uid from the
 * static counter in BaseType. The __hx_ methods read and write every field by string name. The _f
 * variants handle the numeric uid as a double, and Runtime converters coerce the other values.
 */
package com.tallelix.cg;

import haxe.FastList;
import haxe.lang.EmptyObject;
import haxe.lang.HxObject;
import haxe.root.Array;
import haxe.root.List;

public class Variant extends HxObject
{
	public Variant(String name, String ns, boolean typed)
	{
		Variant.__hx_ctor(this, name, ns, typed);
	}

	/**
	 * uid takes the counter's current value before the counter is incremented. For example, if
	 * BaseType.__lastUid is 5, this variant gets 5 and the counter becomes 6. properties starts as
	 * an empty FastList, and annotations stays null until it is assigned.
	 */
	public static void __hx_ctor(Variant me, String name, String ns, boolean typed)
	{
		me.uid = BaseType.__lastUid++;
		me.ns = ns;
		me.name = name;
		me.typed = typed;
		me.properties = new FastList<Prop>();
	}

	public static Object __hx_createEmpty()
	{
		return new Variant(EmptyObject.EMPTY);
	}

	/**
	 * Reads name, ns and typed from positions 0, 1 and 2, coercing each with Runtime.toString or
	 * Runtime.toBool.
	 */
	public static Object __hx_create(Array arr)
	{
		return new Variant(haxe.lang.Runtime.toString(arr.__get(0)), haxe.lang.Runtime.toString(arr.__get(1)), haxe.lang.Runtime.toBool(arr.__get(2)));
	}

	public int uid;
	public String ns;
	public String name;
	public boolean typed;
	public FastList<Prop> properties;
	public List<String> annotations;

	/**
	 * The int cast truncates the double, so 3.9 stores 3.
	 */
	@Override
	public double __hx_setField_f(String field, double value, boolean handleProperties)
	{
		switch(field)
		{
			case "uid":
			{
				return this.uid = ((int) (value) );
			}

			default:
			{
				return super.__hx_setField_f(field, value, handleProperties);
			}

		}

	}

	@Override
	public Object __hx_setField(String field, Object value, boolean handleProperties)
	{
		switch(field)
		{
			case "ns":
			{
				return this.ns = haxe.lang.Runtime.toString(value);
			}

			case "uid":
			{
				return this.uid = haxe.lang.Runtime.toInt(value);
			}

			case "name":
			{
				return this.name = haxe.lang.Runtime.toString(value);
			}

			case "typed":
			{
				return this.typed = haxe.lang.Runtime.toBool(value);
			}

			case "properties":
			{
				// The cast is unchecked, so a wrongly typed value only fails later, when its
				// elements are used.
				return this.properties = ((FastList<Prop>) (value) );
			}

			case "annotations":
			{
				return this.annotations = ((List<String>) (value) );
			}

			default:
			{
				return super.__hx_setField(field, value, handleProperties);
			}

		}

	}

	@Override
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
	{
		switch(field)
		{
			case "ns":
			{
				return this.ns;
			}

			case "uid":
			{
				return this.uid;
			}

			case "name":
			{
				return this.name;
			}

			case "typed":
			{
				return this.typed;
			}

			case "properties":
			{
				return this.properties;
			}

			case "annotations":
			{
				return this.annotations;
			}

			default:
			{
				return super.__hx_getField(field, throwErrors, isCheck, handleProperties);
			}

		}

	}

	/**
	 * Returns uid widened to a double.
	 */
	@Override
	public double __hx_getField_f(String field, boolean throwErrors, boolean handleProperties)
	{
		switch(field)
		{
			case "uid":
			{
				return this.uid;
			}

			default:
			{
				return super.__hx_getField_f(field, throwErrors, handleProperties);
			}

		}

	}

	@Override
	public void __hx_getFields(Array<String> baseArr)
	{
		baseArr.push("ns");
		baseArr.push("properties");
		baseArr.push("name");
		baseArr.push("typed");
		baseArr.push("annotations");
		baseArr.push("uid");
		super.__hx_getFields(baseArr);
	}


	/**
	 * Sets no fields, so uid stays 0 and no number is taken from the shared counter.
	 */
	public Variant(EmptyObject empty)
	{
	}

}

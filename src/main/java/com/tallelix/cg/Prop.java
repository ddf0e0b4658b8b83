/*
 * Prop is a named, typed member with a boolean option flag and a CgmlDec reference, built on
 * BaseType. Construction goes through the static __hx_ctor, so the EmptyObject constructor can
 * make a blank instance that is filled in afterwards. The __hx_ methods expose option, _cgmlDec
 * and clone by string name for dynamic access. Any other name is handed to BaseType.
 */
package com.tallelix.cg;

import haxe.lang.Closure;
import haxe.lang.EmptyObject;
import haxe.root.Array;

public class Prop extends BaseType
{
	public boolean option;
	public CgmlDec _cgmlDec;

	public Prop(String name, Node type, Object option)
	{
		super(EmptyObject.EMPTY);
		Prop.__hx_ctor(this, name, type, option);
	}

	/**
	 * Runs the BaseType setup with name and type first, then stores option converted with
	 * Runtime.toBool.
	 */
	public static void __hx_ctor(Prop me, String name, Node type, Object option)
	{
		// A missing option defaults to false
		Object optionValue = (option == null) ? Boolean.valueOf(false) : option;
		BaseType.__hx_ctor(me, name, type);
		me.option = haxe.lang.Runtime.toBool(optionValue);
	}

	public static Object __hx_createEmpty()
	{
		return new Prop(EmptyObject.EMPTY);
	}

	/**
	 * Takes name, type and option from positions 0, 1 and 2 of arr. If position 1 is not a Node,
	 * the cast throws ClassCastException.
	 */
	public static Object __hx_create(Array arr)
	{
		return new Prop(haxe.lang.Runtime.toString(arr.__get(0)), (Node) arr.__get(1), arr.__get(2));
	}

	/**
	 * The copy gets the same name, type reference and option, but _cgmlDec is not carried over and
	 * stays null.
	 */
	@Override
	public Prop clone()
	{
		return new Prop(name, type, option);
	}

	@Override
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
	{
		switch(field)
		{
			case "_cgmlDec":
			{
				return this._cgmlDec;
			}

			case "option":
			{
				return this.option;
			}

			// Returns a Closure bound to this, so a dynamic caller can invoke clone later through
			// __hx_invokeField.
			case "clone":
			{
				return new Closure(this, "clone");
			}

			default:
			{
				return super.__hx_getField(field, throwErrors, isCheck, handleProperties);
			}

		}

	}

	@Override
	public Object __hx_invokeField(String field, Array dynargs)
	{
		switch(field)
		{
			case "clone":
			{
				return this.clone();
			}

			default:
			{
				return super.__hx_invokeField(field, dynargs);
			}

		}

	}

	@Override
	public Object __hx_setField(String field, Object value, boolean handleProperties)
	{
		switch(field)
		{
			case "_cgmlDec":
			{
				return this._cgmlDec = ((CgmlDec) (value) );
			}

			case "option":
			{
				return this.option = haxe.lang.Runtime.toBool(value);
			}

			default:
			{
				return super.__hx_setField(field, value, handleProperties);
			}

		}

	}

	/**
	 * Lists this class's own fields before appending those of BaseType.
	 */
	@Override
	public void __hx_getFields(Array<String> baseArr)
	{
		baseArr.push("_cgmlDec");
		baseArr.push("option");
		super.__hx_getFields(baseArr);
	}


	/**
	 * Leaves option false and _cgmlDec null; __hx_createEmpty uses this constructor.
	 */
	public Prop(EmptyObject empty)
	{
		super(EmptyObject.EMPTY);
	}

}

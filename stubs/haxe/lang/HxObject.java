// Stands in for part of the Haxe runtime: the base of the classes that Haxe's Java target generates,
// with the dynamic field access that they override and pass on to super.
package haxe.lang;

import haxe.root.Array;

public class HxObject
{
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
	{
		if (throwErrors)
		{
			throw HaxeException.wrap("Field not found: " + field);
		}
		return null;
	}

	public Object __hx_setField(String field, Object value, boolean handleProperties)
	{
		throw HaxeException.wrap("Field not found: " + field);
	}

	public double __hx_getField_f(String field, boolean throwErrors, boolean handleProperties)
	{
		throw HaxeException.wrap("Field not found: " + field);
	}

	public double __hx_setField_f(String field, double value, boolean handleProperties)
	{
		throw HaxeException.wrap("Field not found: " + field);
	}

	public Object __hx_invokeField(String field, Array dynargs)
	{
		throw HaxeException.wrap("Method not found: " + field);
	}

	public void __hx_getFields(Array<String> baseArr)
	{
	}
}

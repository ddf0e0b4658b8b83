// Stands in for part of the Haxe runtime: a method taken as a value, an object and a method name,
// called through that object's fields.
package haxe.lang;

import haxe.root.Array;

import java.util.function.Function;

public class Closure implements Function<Object, Object>
{
	private final Object obj;
	private final String field;

	public Closure(Object obj, String field)
	{
		this.obj = obj;
		this.field = field;
	}

	@Override
	public Object apply(Object arg)
	{
		return Runtime.callField(obj, field, new Array<Object>(new Object[] { arg }));
	}
}

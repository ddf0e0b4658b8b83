// Stands in for part of the Haxe runtime: the dynamic conversions, comparisons and calls
// that Haxe's Java target emits.
package haxe.lang;

import haxe.root.Array;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Runtime
{
	public static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}

	public static boolean toBool(Object value)
	{
		return value != null && (Boolean) value;
	}

	public static int toInt(Object value)
	{
		return value == null ? 0 : ((Number) value).intValue();
	}

	public static boolean eq(Object a, Object b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		if (a instanceof Number && b instanceof Number)
		{
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return a.equals(b);
	}

	public static boolean valEq(Object a, Object b)
	{
		return eq(a, b);
	}

	/**
	 * This stub compares only numbers and throws ClassCastException on strings, unlike Haxe's
	 * Runtime.compare, which also orders strings.
	 */
	public static int compare(Object a, Object b)
	{
		return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
	}

	public static Object callField(Object obj, String field, Array args)
	{
		if (obj instanceof HxObject)
		{
			return ((HxObject) obj).__hx_invokeField(field, args == null ? new Array<Object>() : args);
		}
		return slowCallField(obj, field, args);
	}

	// calls the object's public method of that name and arity
	public static Object slowCallField(Object obj, String field, Array args)
	{
		int n = args == null ? 0 : args.length;
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++)
		{
			values[i] = args.__get(i);
		}
		for (Method method : obj.getClass().getMethods())
		{
			if (method.getName().equals(field) && method.getParameterCount() == n)
			{
				try
				{
					return method.invoke(obj, values);
				}
				catch (InvocationTargetException e)
				{
					throw HaxeException.wrap(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw HaxeException.wrap(e);
				}
			}
		}
		throw HaxeException.wrap("Method not found: " + field);
	}
}

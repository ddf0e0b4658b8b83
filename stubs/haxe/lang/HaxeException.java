// Stands in for part of the Haxe runtime: what a Haxe "throw" of any value becomes in Java.
package haxe.lang;

public class HaxeException extends RuntimeException
{
	public HaxeException(Object value)
	{
		super(String.valueOf(value), value instanceof Throwable ? (Throwable) value : null);
	}

	public static RuntimeException wrap(Object value)
	{
		return value instanceof RuntimeException ? (RuntimeException) value : new HaxeException(value);
	}
}

// Stands in for part of the Haxe runtime: the marker that a generated constructor passes to super
// so that the superclass skips its own initialisation.
package haxe.lang;

public final class EmptyObject
{
	public static final EmptyObject EMPTY = new EmptyObject();

	private EmptyObject()
	{
	}
}

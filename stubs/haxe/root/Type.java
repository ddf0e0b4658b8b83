// Stands in for part of the Haxe runtime: Haxe's Type, as far as enums go.
package haxe.root;

import haxe.lang.Enum;

public class Type
{
	public static int enumIndex(Enum e)
	{
		return e.index;
	}
}

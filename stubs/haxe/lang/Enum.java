// Stands in for part of the Haxe runtime: the base of a Haxe enum, a constructor's index and its parameters.
package haxe.lang;

import haxe.root.Array;

public class Enum
{
	public final int index;
	public final Array<Object> params;

	public Enum(int index, Array<Object> params)
	{
		this.index = index;
		this.params = params;
	}
}

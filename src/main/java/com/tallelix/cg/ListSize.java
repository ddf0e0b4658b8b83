package com.tallelix.cg;

import haxe.root.Array;

// The width of a list's count on the wire: byte (blist), ushort (slist) and int (ilist)
public class ListSize extends haxe.lang.Enum
{
	public ListSize(int index, Array<Object> params)
	{
		super(index, params);
	}

	public static Array<String> constructs = new Array<String>(new String[]{"Small", "Medium", "Big"});
	/**
	 * Index 0 to 2 picks blist, slist and ilist in Ast.getNodeTrueName, so this order must stay.
	 */
	public static final ListSize Small = new ListSize(0, null);

	public static final ListSize Medium = new ListSize(1, null);

	public static final ListSize Big = new ListSize(2, null);


}

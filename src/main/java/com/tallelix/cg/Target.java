/*
 * Target is an enumeration of three output targets, each carrying a path string. The index passed
 * to the constructor matches that name's position in constructs: 0, 1 or 2.
 */
package com.tallelix.cg;

import haxe.root.Array;

public class Target extends haxe.lang.Enum
{
	public Target(int index, Array<Object> params)
	{
		super(index, params);
	}

	public static Array<String> constructs = new Array<String>(new String[]{"Haxe", "As3", "Java"});
	public static Target Haxe(String path)
	{
		return new Target(0, new Array<Object>(new Object[]{path}));
	}

	public static Target As3(String path)
	{
		return new Target(1, new Array<Object>(new Object[]{path}));
	}

	public static Target Java(String path)
	{
		return new Target(2, new Array<Object>(new Object[]{path}));
	}


}

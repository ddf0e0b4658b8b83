package com.tallelix.cg;

import haxe.root.Array;

/**
 * Ast switches on index: 0 Model, 1 Variant, 2 List, 3 Void, 4 T, so this order must stay.
 */
public class Node extends haxe.lang.Enum
{
	public Node(int index, Array<Object> params)
	{
		super(index, params);
	}

	public static Array<String> constructs = new Array<String>(new String[]{"Model", "Variant", "List", "Void", "T"});
	public static Node Model(Model model)
	{
		return new Node(0, new Array<Object>(new Object[]{model}));
	}

	public static Node Variant(Variant variant)
	{
		return new Node(1, new Array<Object>(new Object[]{variant}));
	}

	// a list: the width of its count on the wire, and its item type
	public static Node List(ListSize size, Node itemType)
	{
		return new Node(2, new Array<Object>(new Object[]{size, itemType}));
	}

	/**
	 * One shared instance, compared by identity.
	 */
	public static final Node Void = new Node(3, null);

	// the type parameter of a typed declaration
	public static final Node T = new Node(4, null);


}

package com.tallelix.cg;

import haxe.FastList;
import haxe.lang.HxObject;
import haxe.root.Hash;
import haxe.root.List;

public class Ast extends HxObject
{
	public Ast()
	{
		Ast.__hx_ctor(this);
	}

	public static void __hx_ctor(Ast me)
	{
		me.types = new List<Node>();
		me.typesByNs = new Hash<List<Node>>();
		me.uses = new Hash<FastList<String>>();
	}

	// every declaration read, in the order read
	public List<Node> types;
	// namespace to its declarations
	public Hash<List<Node>> typesByNs;
	// namespace to the namespaces it uses
	public Hash<FastList<String>> uses;

	public static Model getNodeModel(Node node)
	{
		return (node.index == 0) ? ((Model) (node.params.__get(0)) ) : null;
	}


	public static String getNodeTrueName(Node node)
	{
		switch (node.index)
		{
			case 0:
			{
				return ((Model) (node.params.__get(0)) ).name;
			}

			case 1:
			{
				return ((Variant) (node.params.__get(0)) ).name;
			}

			case 2:
			{
				// a list by the width of its count
				return new String[]{"blist", "slist", "ilist"}[((ListSize) (node.params.__get(0)) ).index];
			}

			case 4:
			{
				return "t";
			}

			default:
			{
				return "void";
			}

		}

	}


	public static boolean getNodeIsList(Node node)
	{
		return node.index == 2;
	}


	public static boolean getNodeTyped(Node node)
	{
		switch (node.index)
		{
			case 0:
			{
				return ((Model) (node.params.__get(0)) ).typed;
			}

			case 1:
			{
				return ((Variant) (node.params.__get(0)) ).typed;
			}

			default:
			{
				// a list and T are typed, Void is not
				return node != Node.Void;
			}

		}

	}


	public static String getNodeNs(Node node)
	{
		switch (node.index)
		{
			case 0:
			{
				return ((Model) (node.params.__get(0)) ).ns;
			}

			case 1:
			{
				return ((Variant) (node.params.__get(0)) ).ns;
			}

			case 2:
			{
				return Ast.getNodeNs(((Node) (node.params.__get(1)) ));
			}

			default:
			{
				return null;
			}

		}

	}


	public static Node getNodeType(Node node)
	{
		return (node.index == 0) ? ((Model) (node.params.__get(0)) ).type : Node.Void;
	}


	public static FastList<Prop> getNodeProperties(Node node)
	{
		switch (node.index)
		{
			case 0:
			{
				return ((Model) (node.params.__get(0)) ).properties;
			}

			case 1:
			{
				return ((Variant) (node.params.__get(0)) ).properties;
			}

			default:
			{
				return new FastList<Prop>();
			}

		}

	}


	// the types of a declaration's properties, each list replaced by its item type
	public static List<Node> extractTypes(Node node)
	{
		List<Node> rv = new List<Node>();
		for (Prop prop : Ast.getNodeProperties(node))
		{
			Node type = prop.type;
			while (type.index == 2)
			{
				type = (Node) (type.params.__get(1));
			}

			rv.add(type);
		}

		return rv;
	}


}

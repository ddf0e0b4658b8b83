package com.tallelix.cg;

import haxe.FastList;
import haxe.lang.HaxeException;
import haxe.lang.HxObject;
import haxe.lang.StringExt;
import haxe.root.Array;
import haxe.root.Hash;
import haxe.root.List;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import sys.FileSystem;
import sys.io.File;

/**
 * All declarations read in one run, indexed by namespace, with their type names resolved only
 * after every file is read.
 */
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
		me.parents = new Hash<CgmlDec>();
	}

	// every namespace uses it without saying so; it ships inside the jar
	public static final String BASIC = "cgml.lang.basic";

	// every declaration read, in the order read
	public List<Node> types;
	// namespace to its declarations
	public Hash<List<Node>> typesByNs;
	// namespace to the namespaces it uses
	public Hash<FastList<String>> uses;
	// a model's uid to what it extends, as read
	public Hash<CgmlDec> parents;

	// reads the namespaces named, and those they use, from the source root; then resolves every type name
	public void load(String sourceRoot, Array<String> namespaces)
	{
		// Namespaces from the command line have no file, so a missing one is reported without a
		// position.
		Array<CgmlDec> toRead = new Array<CgmlDec>();
		for (String ns : namespaces)
		{
			toRead.push(new CgmlDec(ns, null, null, null, 0));
		}

		int i = 0;
		// toRead grows as each parsed file pushes its uses, so this walks by index until nothing
		// new is added.
		while (i < toRead.length)
		{
			CgmlDec use = toRead.__get(i++);
			// parse sets a namespace's uses entry before reading its tokens, so each namespace is
			// read once, even when two use each other.
			if (this.uses.get(use.name) == null)
			{
				this.open(sourceRoot, use).parse(this, toRead);
			}

		}

		// Resolving only after all files are read lets a name refer to a declaration in a
		// namespace read later.
		for (Node node : this.types)
		{
			for (Prop prop : Ast.getNodeProperties(node))
			{
				if (prop._cgmlDec != null)
				{
					prop.type = prop._cgmlDec.resolve(this);
				}

			}

			Model model = Ast.getNodeModel(node);
			// parents is keyed by the uid as text; a model that extends nothing has no entry and
			// keeps Void.
			CgmlDec parent = (model == null) ? null : this.parents.get(String.valueOf(model.uid));
			if (parent != null)
			{
				model.type = parent.resolve(this);
			}

		}

	}


	// a parser over the namespace's file: <source root>/<namespace with its dots as slashes>.cgml
	public Parser open(String sourceRoot, CgmlDec use)
	{
		// cgml.lang.basic is read from the jar, never from the source root.
		if (use.name.equals(Ast.BASIC))
		{
			try (InputStream in = Ast.class.getResourceAsStream("/cgml/lang/basic.cgml"))
			{
				return new Parser(use.name, "cgml/lang/basic.cgml", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				throw HaxeException.wrap(e);
			}

		}

		// For example, source root src and namespace x.main give src/x/main.cgml.
		String filename = (sourceRoot + "/") + StringExt.split(use.name, ".").join("/") + ".cgml";
		if (!FileSystem.exists(filename))
		{
			String message = "no file " + filename + " for namespace " + use.name;
			// A namespace reached by a use is reported at that use's file and line.
			throw (use.file == null) ? HaxeException.wrap(message) : use.error(message);
		}

		return new Parser(use.name, filename, File.getContent(filename));
	}


	/**
	 * Null for any node but a model.
	 */
	public static Model getNodeModel(Node node)
	{
		return (node.index == 0) ? ((Model) (node.params.__get(0)) ) : null;
	}


	/**
	 * The name a CgmlDec is matched against: a list by its width, T as "t", Void as "void".
	 */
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


	/**
	 * A list takes its item's namespace; Void and T have none.
	 */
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


	/**
	 * What a model extends: Void when it extends nothing or before Ast.load resolves it, and Void
	 * for any other node.
	 */
	public static Node getNodeType(Node node)
	{
		return (node.index == 0) ? ((Model) (node.params.__get(0)) ).type : Node.Void;
	}


	/**
	 * Other nodes get a new empty list, so adding to it changes nothing.
	 */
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
			// For example, blist<slist<int>> gives int.
			while (type.index == 2)
			{
				type = (Node) (type.params.__get(1));
			}

			rv.add(type);
		}

		return rv;
	}


}

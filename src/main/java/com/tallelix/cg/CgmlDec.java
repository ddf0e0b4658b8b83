package com.tallelix.cg;

import haxe.lang.HaxeException;
import haxe.lang.HxObject;
import haxe.root.Array;

// What the parser read for a type name, with the file and line it came from, kept until type names are resolved
public class CgmlDec extends HxObject
{
	public CgmlDec(String name, CgmlDec item, String ns, String file, int line)
	{
		CgmlDec.__hx_ctor(this, name, item, ns, file, line);
	}

	public static void __hx_ctor(CgmlDec me, String name, CgmlDec item, String ns, String file, int line)
	{
		me.name = name;
		me.item = item;
		me.ns = ns;
		me.file = file;
		me.line = line;
	}

	// T, a declaration's name, or blist, slist and ilist with their item
	public String name;
	public CgmlDec item;
	// the namespace it was read in, where its name resolves first
	public String ns;
	public String file;
	public int line;

	// the name's declaration in its own namespace, else in those it uses, in the order written, cgml.lang.basic last
	public Node resolve(Ast ast)
	{
		// Only the parser sets item, and only on blist, slist or ilist, so any other name here
		// means ilist.
		if (this.item != null)
		{
			ListSize size = this.name.equals("blist") ? ListSize.Small : (this.name.equals("slist") ? ListSize.Medium : ListSize.Big);
			return Node.List(size, this.item.resolve(ast));
		}

		if (this.name.equals("T"))
		{
			return Node.T;
		}

		// The last use is always cgml.lang.basic, added by the parser after the file's own uses.
		Array<String> scopes = new Array<String>(new String[]{this.ns});
		for (String used : ast.uses.get(this.ns))
		{
			scopes.push(used);
		}

		for (String scope : scopes)
		{
			// The first match wins, so a name in its own namespace hides a used one, and an
			// earlier use hides a later.
			for (Node node : ast.typesByNs.get(scope))
			{
				if (Ast.getNodeTrueName(node).equals(this.name))
				{
					return node;
				}

			}

		}

		throw this.error("unknown type " + this.name);
	}


	/**
	 * Returned, not thrown, so callers write throw; for example "shop/m.cgml:3: unknown type
	 * nothing".
	 */
	public RuntimeException error(String message)
	{
		return HaxeException.wrap(this.file + ":" + this.line + ": " + message);
	}

}

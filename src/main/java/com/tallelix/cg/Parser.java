/*
 * The constructor splits the whole source into tokens at once, with a parallel array of their line
 * numbers; parse then walks them with pos, calling declaration and type, which use take to require
 * a token and peek to test one. Type names are kept as CgmlDecs carrying namespace, file and line,
 * because their targets may sit in files not yet read; Ast.load resolves them later and their
 * errors still name the source line.
 */
package com.tallelix.cg;

import haxe.FastList;
import haxe.lang.HaxeException;
import haxe.lang.HxObject;
import haxe.lang.Runtime;
import haxe.root.Array;
import haxe.root.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads one .cgml file: the namespaces it uses and its declarations, their type names kept in CgmlDecs
public class Parser extends HxObject
{
	public Parser(String ns, String file, String source)
	{
		Parser.__hx_ctor(this, ns, file, source);
	}

	public static void __hx_ctor(Parser me, String ns, String file, String source)
	{
		me.ns = ns;
		me.file = file;
		me.tokens = new Array<String>();
		me.lines = new Array<Object>();
		me.pos = 0;
		me.lastLine = 1;
		// a comment to the end of the line, a name (a namespace's with dots), or any other character
		Matcher m = Pattern.compile("//[^\n]*|[A-Za-z0-9_.-]+|\\S").matcher(source);
		int last = 0;
		while (m.find())
		{
			// Counts the newlines from the previous match's start to this one's; "a\n\nb" gives a
			// text of "a\n\n", which splits into three pieces, so the count rises by 2.
			me.lastLine += source.substring(last, m.start()).split("\n", -1).length - 1;
			last = m.start();
			// A comment yields no token, but last still moves past it, so the line count stays
			// right after it.
			if (!m.group().startsWith("//"))
			{
				me.tokens.push(m.group());
				me.lines.push(me.lastLine);
			}

		}

	}

	/**
	 * Unlike the tokenizer's pattern this admits no dots, so declaration, property and annotation
	 * names are single words.
	 */
	public static final String NAME = "[A-Za-z0-9_-]+";

	public String ns;
	public String file;
	public Array<String> tokens;
	public Array<Object> lines;
	public int lastLine;
	public int pos;

	// adds the declarations to the ast, and each namespace used to its uses and to the namespaces still to read
	public void parse(Ast ast, Array<CgmlDec> toRead)
	{
		FastList<String> uses = new FastList<String>();
		List<Node> types = new List<Node>();
		// The namespace is registered before its contents are read; Ast.load tests this entry to
		// skip a namespace queued again, as when two files use each other.
		ast.uses.set(this.ns, uses);
		ast.typesByNs.set(this.ns, types);
		// Annotations build up until the next model or variant takes them, and then a fresh list
		// starts.
		List<String> annotations = new List<String>();
		while (this.pos < this.tokens.length)
		{
			int line = this.line();
			String word = this.tokens.__get(this.pos++);
			if (word.equals("use"))
			{
				String used = this.take("[A-Za-z0-9_.-]+", "a namespace");
				this.take(";", "';'");
				uses.add(used);
				// The use keeps this file and line, so a missing file is reported at the use, e.g.
				// "shop/m.cgml:2: no file".
				toRead.push(new CgmlDec(used, null, this.ns, this.file, line));
			}
			else if (word.equals("@"))
			{
				annotations.add(this.take(NAME, "an annotation"));
			}
			else if (word.equals("model") || word.equals("variant"))
			{
				Node node = this.declaration(ast, word.equals("model"), annotations);
				ast.types.add(node);
				types.add(node);
				annotations = new List<String>();
			}
			else
			{
				// Anything else at the top level is an error, a stray ';' included.
				throw this.error(line, "a declaration expected, found " + word);
			}

		}

		// Basic goes after every written use, so it is searched last; it has no line of its own
		// and takes the file's last line.
		uses.add(Ast.BASIC);
		toRead.push(new CgmlDec(Ast.BASIC, null, this.ns, this.file, this.lastLine));
	}


	public Node declaration(Ast ast, boolean isModel, List<String> annotations)
	{
		String name = this.take(NAME, "a name");
		// A typed declaration accepts only the exact form "<T>".
		boolean typed = this.peek("<");
		if (typed)
		{
			this.pos++;
			this.take("T", "T");
			this.take(">", "'>'");
		}

		Node node;
		FastList<Prop> properties;
		if (isModel)
		{
			Model model = new Model(name, this.ns, typed);
			model.annotations = annotations;
			// The parent may be any type, a list included, as in "model profiles :
			// slist<user-profile>".
			if (this.peek(":"))
			{
				this.pos++;
				// Kept apart under the uid, since it can resolve only after every namespace has
				// been read.
				ast.parents.set(String.valueOf(model.uid), this.type());
			}

			node = Node.Model(model);
			properties = model.properties;
		}
		else
		{
			Variant variant = new Variant(name, this.ns, typed);
			variant.annotations = annotations;
			node = Node.Variant(variant);
			properties = variant.properties;
		}

		this.take("\\{", "'{'");
		while (!this.peek("}"))
		{
			// A leading '?' marks the property as an option.
			boolean option = this.peek("?");
			if (option)
			{
				this.pos++;
			}

			// The type starts as Void; Ast.load replaces it only where a _cgmlDec was read.
			Prop prop = new Prop(this.take(NAME, "a property"), Node.Void, option);
			// a variant's case without a type carries no value
			if (isModel || this.peek(":"))
			{
				this.take(":", "':'");
				prop._cgmlDec = this.type();
			}

			this.take(";", "';'");
			properties.add(prop);
		}

		// Steps past the closing '}' that ended the loop.
		this.pos++;
		return node;
	}


	// T, a name, or blist<TYPE>, slist<TYPE>, ilist<TYPE>
	public CgmlDec type()
	{
		int line = this.line();
		String name = this.take(NAME, "a type");
		CgmlDec item = null;
		// Only blist, slist or ilist followed by '<' takes an item, recursively, so
		// "blist<slist<int>>" nests; a bare "blist" remains a plain name.
		if (name.matches("[bsi]list") && this.peek("<"))
		{
			this.pos++;
			item = this.type();
			this.take(">", "'>'");
		}

		return new CgmlDec(name, item, this.ns, this.file, line);
	}


	/**
	 * pos advances even on failure; past the end the token is null and the message reads "found
	 * the end".
	 */
	public String take(String pattern, String what)
	{
		int line = this.line();
		String token = this.tokens.__get(this.pos++);
		if (token == null || !token.matches(pattern))
		{
			throw this.error(line, what + " expected, found " + ((token == null) ? "the end" : token));
		}

		return token;
	}


	/**
	 * Compares without advancing pos.
	 */
	public boolean peek(String token)
	{
		return token.equals(this.tokens.__get(this.pos));
	}


	/**
	 * At the end of the tokens, errors use the file's last line.
	 */
	public int line()
	{
		return (this.pos < this.tokens.length) ? Runtime.toInt(this.lines.__get(this.pos)) : this.lastLine;
	}


	/**
	 * Messages take the form "file:line: message", the form Main prints.
	 */
	public RuntimeException error(int line, String message)
	{
		return HaxeException.wrap(this.file + ":" + line + ": " + message);
	}

}

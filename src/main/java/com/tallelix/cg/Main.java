/*
 * Arguments are scanned in one pass into options, targets and namespaces, where options may appear
 * anywhere among the namespaces. All sources are loaded before any writer is built, so a mistake
 * in them returns 1 before a single file is written. Each writer is given its output directory and
 * a date mark built over that directory and the source root.
 */
package com.tallelix.cg;

import com.tallelix.cg.util.DirectoryDateMark;
import com.tallelix.cg.util.FileDateMark;
import com.tallelix.cg.writers.AS3Writer;
import com.tallelix.cg.writers.AbstractWriter;
import com.tallelix.cg.writers.HaxeWriter;
import com.tallelix.cg.writers.JavaWriter;

import haxe.lang.HaxeException;
import haxe.root.Array;

// The command line: reads the namespaces named into one Ast and runs a writer for each target
public class Main
{
	public static final String USAGE = "usage: java -jar cgmlc.jar [-src DIR] [-java DIR] [-as3 DIR] [-haxe DIR]"
			+ " [-double] [-warnings] [-yarrnet] [-prefix P] NAMESPACE...";

	public static void main(String[] args)
	{
		System.exit(Main.run(args));
	}

	// the exit code: 1 for a usage error or a mistake in the sources, when nothing is written
	public static int run(String[] args)
	{
		String src = ".";
		String prefix = null;
		boolean useDouble = false;
		boolean warnings = false;
		boolean yarrnet = false;
		Array<Target> targets = new Array<Target>();
		Array<String> namespaces = new Array<String>();
		int i = 0;
		while (i < args.length)
		{
			String arg = args[i++];
			// These five flags consume the next argument as their value; one given last, as in
			// "-java out shop.m -prefix", has no value and is a usage error.
			boolean takesValue = arg.matches("-(src|java|as3|haxe|prefix)");
			if (takesValue && i == args.length)
			{
				return Main.usage();
			}

			String value = takesValue ? args[i++] : null;
			switch (arg)
			{
				case "-src": src = value; break;
				case "-java": targets.push(Target.Java(value)); break;
				case "-as3": targets.push(Target.As3(value)); break;
				case "-haxe": targets.push(Target.Haxe(value)); break;
				case "-prefix": prefix = value; break;
				case "-double": useDouble = true; break;
				case "-warnings": warnings = true; break;
				case "-yarrnet": yarrnet = true; break;
				// Any other argument, a dashed one included, is taken as a namespace to read.
				default: namespaces.push(arg); break;
			}

		}

		// With no target nothing would be written, and with no namespace nothing would be read.
		if (targets.length == 0 || namespaces.length == 0)
		{
			return Main.usage();
		}

		Ast ast = new Ast();
		try
		{
			ast.load(src, namespaces);
		}
		catch (HaxeException e)
		{
			System.err.println(e.getMessage());
			return 1;
		}

		for (Target target : targets)
		{
			// A target's single parameter is its output directory.
			String dir = haxe.lang.Runtime.toString(target.params.__get(0));
			AbstractWriter writer;
			// Index 0 writes Haxe with a FileDateMark, index 1 writes AS3, and any other index
			// writes Java; of all the writers, only Java receives useDouble.
			switch (target.index)
			{
				case 0: writer = new HaxeWriter(dir, new FileDateMark(dir, src)); break;
				case 1: writer = new AS3Writer(dir, new DirectoryDateMark(dir, src)); break;
				default: writer = new JavaWriter(dir, new DirectoryDateMark(dir, src), useDouble); break;
			}

			// The same warnings, yarrnet and prefix options reach every writer.
			writer.write(ast, warnings, yarrnet, prefix);
		}

		return 0;
	}


	public static int usage()
	{
		System.err.println(Main.USAGE);
		return 1;
	}

}

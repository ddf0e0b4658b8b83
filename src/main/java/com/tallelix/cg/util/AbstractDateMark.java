/*
 * AbstractDateMark decides whether output for a namespace must be regenerated by comparing a
 * stored date mark with the modification time of that namespace's .cgml source file. Source times
 * are read once per namespace and kept in sourceMDatesCache. updatedNamespaces records every
 * namespace marked through updateMark on this instance. setDate and getDate are storage hooks for
 * subclasses; here the first does nothing and the second returns null. A caller checks
 * getGenerationRequired, then calls updateMark. After that, getGenerationRequired returns true for
 * that namespace, and further updateMark calls write nothing.
 */
package com.tallelix.cg.util;

import haxe.lang.Closure;
import haxe.lang.EmptyObject;
import haxe.lang.HxObject;
import haxe.lang.StringExt;
import haxe.root.Array;
import haxe.root.Date;
import haxe.root.Hash;

import sys.FileSystem;

public class AbstractDateMark extends HxObject
{
	public AbstractDateMark(String generatedRoot, String sourceRoot)
	{
		AbstractDateMark.__hx_ctor(this, generatedRoot, sourceRoot);
	}

	public static void __hx_ctor(AbstractDateMark me, String generatedRoot, String sourceRoot)
	{
		me.updatedNamespaces = new Hash<Object>();
		me.sourceMDatesCache = new Hash<Date>();
		me.generatedRoot = generatedRoot;
		me.sourceRoot = sourceRoot;
	}

	public static Object __hx_createEmpty()
	{
		return new AbstractDateMark(EmptyObject.EMPTY);
	}

	public static Object __hx_create(Array arr)
	{
		return new AbstractDateMark(haxe.lang.Runtime.toString(arr.__get(0)), haxe.lang.Runtime.toString(arr.__get(1)));
	}

	public Hash<Object> updatedNamespaces;
	public Hash<Date> sourceMDatesCache;
	public String generatedRoot;
	public String sourceRoot;
	/**
	 * Writes the source time as the mark only the first time for each namespace. Once the flag is
	 * set, later calls return without touching storage.
	 */
	public void updateMark(String ns)
	{
		if(!this.getUpdated(ns))
		{
			this.setDate(ns, this.getSourceMTime(ns));
			this.updatedNamespaces.set(ns, true);
		}

	}


	/**
	 * Returns true if the namespace is already marked on this instance. Otherwise it compares the
	 * stored date and the source time by their string forms, so any difference, earlier or later,
	 * requires generation.
	 */
	public boolean getGenerationRequired(String ns)
	{
		return this.getUpdated(ns) || !haxe.lang.Runtime.valEq(this.getDate(ns).toString(), this.getSourceMTime(ns).toString());
	}


	public void setDate(String ns, Date date)
	{
	}


	public Date getDate(String ns)
	{
		return null;
	}


	/**
	 * The result is cached for the life of the instance, so file changes made after the first
	 * lookup are not seen. For example, sourceRoot "src" and ns "a.b.C" give the path
	 * "src/a/b/C.cgml".
	 */
	public Date getSourceMTime(String ns)
	{
		Date date = this.sourceMDatesCache.get(ns);
		if (date == null)
		{
			String module = this.sourceRoot + "/" + StringExt.split(ns, ".").join("/");
			String filename = module + ".cgml";
			// A missing source file counts as the epoch
			date = FileSystem.exists(filename) ? FileSystem.stat(filename).mtime : Date.fromTime(0.0);
			this.sourceMDatesCache.set(ns, date);
		}

		return date;
	}


	/**
	 * A namespace never marked returns null from the Hash, which toBool turns into false.
	 */
	public boolean getUpdated(String ns)
	{
		return haxe.lang.Runtime.toBool(this.updatedNamespaces.get(ns));
	}


	@Override
	public Object __hx_setField(String field, Object value, boolean handleProperties)
	{
		switch(field)
		{
			case "sourceMDatesCache":
			{
				return this.sourceMDatesCache = ((Hash<Date>) (value) );
			}

			case "sourceRoot":
			{
				return this.sourceRoot = haxe.lang.Runtime.toString(value);
			}

			case "updatedNamespaces":
			{
				return this.updatedNamespaces = ((Hash<Object>) (value) );
			}

			case "generatedRoot":
			{
				return this.generatedRoot = haxe.lang.Runtime.toString(value);
			}

			default:
			{
				return super.__hx_setField(field, value, handleProperties);
			}

		}

	}

	@Override
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
	{
		switch(field)
		{
			case "sourceMDatesCache":
			{
				return this.sourceMDatesCache;
			}

			case "sourceRoot":
			{
				return this.sourceRoot;
			}

			case "getSourceMTime":
			{
				return new Closure(this, "getSourceMTime");
			}

			case "updateMark":
			{
				return new Closure(this, "updateMark");
			}

			case "getDate":
			{
				return new Closure(this, "getDate");
			}

			case "updatedNamespaces":
			{
				return this.updatedNamespaces;
			}

			case "getUpdated":
			{
				return new Closure(this, "getUpdated");
			}

			case "generatedRoot":
			{
				return this.generatedRoot;
			}

			case "getGenerationRequired":
			{
				return new Closure(this, "getGenerationRequired");
			}

			case "setDate":
			{
				return new Closure(this, "setDate");
			}

			default:
			{
				return super.__hx_getField(field, throwErrors, isCheck, handleProperties);
			}

		}

	}

	/**
	 * The void methods updateMark and setDate break out of the switch and fall through to return
	 * null.
	 */
	@Override
	public Object __hx_invokeField(String field, Array dynargs)
	{
		switch(field)
		{
			case "getSourceMTime":
			{
				return this.getSourceMTime(haxe.lang.Runtime.toString(dynargs.__get(0)));
			}

			case "updateMark":
			{
				this.updateMark(haxe.lang.Runtime.toString(dynargs.__get(0)));
				break;
			}


			case "getDate":
			{
				return this.getDate(haxe.lang.Runtime.toString(dynargs.__get(0)));
			}

			case "getUpdated":
			{
				return this.getUpdated(haxe.lang.Runtime.toString(dynargs.__get(0)));
			}

			case "getGenerationRequired":
			{
				return this.getGenerationRequired(haxe.lang.Runtime.toString(dynargs.__get(0)));
			}

			case "setDate":
			{
				this.setDate(haxe.lang.Runtime.toString(dynargs.__get(0)), ((Date) (dynargs.__get(1)) ));
				break;
			}


			default:
			{
				return super.__hx_invokeField(field, dynargs);
			}

		}

		return null;
	}

	@Override
	public void __hx_getFields(Array<String> baseArr)
	{
		// Lists this class's own fields before appending those of HxObject.
		baseArr.push("updatedNamespaces");
		baseArr.push("sourceMDatesCache");
		baseArr.push("generatedRoot");
		baseArr.push("sourceRoot");
		super.__hx_getFields(baseArr);
	}


	public AbstractDateMark(EmptyObject empty)
	{
	}

}

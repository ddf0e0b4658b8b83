/*
 * DirectoryDateMark stores each namespace's date mark as a small file under generatedRoot, holding
 * the text of Date.toString. getDate reads that text back with Date.fromString. getFileWithMark is
 * the only place that builds the path, so subclasses can relocate marks by overriding just that
 * method. Comparison and caching are left to AbstractDateMark.
 */
package com.tallelix.cg.util;

import haxe.lang.Closure;
import haxe.lang.EmptyObject;
import haxe.lang.StringExt;
import haxe.root.Array;
import haxe.root.Date;

import sys.FileSystem;
import sys.io.File;
import sys.io.FileOutput;

public class DirectoryDateMark extends AbstractDateMark
{
	public DirectoryDateMark(String generatedRoot, String sourceRoot)
	{
		super(EmptyObject.EMPTY);
		DirectoryDateMark.__hx_ctor(this, generatedRoot, sourceRoot);
	}

	public static void __hx_ctor(DirectoryDateMark me, String generatedRoot, String sourceRoot)
	{
		AbstractDateMark.__hx_ctor(me, generatedRoot, sourceRoot);
	}

	public static Object __hx_createEmpty()
	{
		return new DirectoryDateMark(EmptyObject.EMPTY);
	}

	public static Object __hx_create(Array arr)
	{
		return new DirectoryDateMark(haxe.lang.Runtime.toString(arr.__get(0)), haxe.lang.Runtime.toString(arr.__get(1)));
	}


	/**
	 * Turns the dots of the namespace into directories. For example, generatedRoot "gen" and ns
	 * "a.b.C" give "gen/a/b/C.modify_date".
	 */
	public String getFileWithMark(String ns)
	{
		String module = this.generatedRoot + "/" + StringExt.split(ns, ".").join("/");
		String filename = module + ".modify_date";
		return filename;
	}


	/**
	 * The false argument opens the file in text mode, and any existing mark is replaced.
	 */
	@Override
	public void setDate(String ns, Date date)
	{
		FileOutput f = File.write(this.getFileWithMark(ns), false);
		f.writeString(date.toString());
		f.close();
	}


	/**
	 * A missing mark reads as the epoch. If the source file is also missing, its time is the epoch
	 * too, so both strings match and no generation is required.
	 */
	@Override
	public Date getDate(String ns)
	{
		String filename = this.getFileWithMark(ns);
		if(!FileSystem.exists(filename))
		{
			return Date.fromTime(0.0);
		}

		return Date.fromString(File.getContent(filename));
	}


	@Override
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
	{
		switch(field)
		{
			case "getFileWithMark":
			{
				return new Closure(this, "getFileWithMark");
			}

			case "getDate":
			{
				return new Closure(this, "getDate");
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
	 * getDate and setDate are dispatched by name through Runtime.slowCallField instead of being
	 * called directly here.
	 */
	@Override
	public Object __hx_invokeField(String field, Array dynargs)
	{
		switch(field)
		{
			case "getFileWithMark":
			{
				return this.getFileWithMark(haxe.lang.Runtime.toString(dynargs.__get(0)));
			}

			case "getDate":
			case "setDate":
			{
				return haxe.lang.Runtime.slowCallField(this, field, dynargs);
			}

			default:
			{
				return super.__hx_invokeField(field, dynargs);
			}

		}

	}


	public DirectoryDateMark(EmptyObject empty)
	{
		super(EmptyObject.EMPTY);
	}

}

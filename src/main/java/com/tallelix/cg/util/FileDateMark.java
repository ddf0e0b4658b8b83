/*
 * FileDateMark keeps the reading, writing and comparison of DirectoryDateMark and changes only
 * where each namespace's mark file is placed. The mark is named after the last namespace segment
 * inside the directory of the preceding segments.
 */
package com.tallelix.cg.util;

import haxe.lang.Closure;
import haxe.lang.EmptyObject;
import haxe.lang.StringExt;
import haxe.root.Array;

public class FileDateMark extends DirectoryDateMark
{
	public FileDateMark(String generatedRoot, String sourceRoot)
	{
		super(EmptyObject.EMPTY);
		FileDateMark.__hx_ctor(this, generatedRoot, sourceRoot);
	}

	public static void __hx_ctor(FileDateMark me, String generatedRoot, String sourceRoot)
	{
		DirectoryDateMark.__hx_ctor(me, generatedRoot, sourceRoot);
	}

	public static Object __hx_createEmpty()
	{
		return new FileDateMark(EmptyObject.EMPTY);
	}

	public static Object __hx_create(Array arr)
	{
		return new FileDateMark(haxe.lang.Runtime.toString(arr.__get(0)), haxe.lang.Runtime.toString(arr.__get(1)));
	}


	/**
	 * pop removes the last segment before the rest is joined. For example, "gen" and "a.b.C" give
	 * "gen/a/b/Cmodify_date". A namespace without a dot leaves the middle empty, giving
	 * "gen//Cmodify_date".
	 */
	@Override
	public String getFileWithMark(String ns)
	{
		Array<String> sp = StringExt.split(ns, ".");
		String module = sp.pop();
		return this.generatedRoot + "/" + sp.join("/") + "/" + module + "modify_date";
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

			default:
			{
				return super.__hx_getField(field, throwErrors, isCheck, handleProperties);
			}

		}

	}


	/**
	 * Sets no fields; __hx_createEmpty uses this constructor.
	 */
	public FileDateMark(EmptyObject empty)
	{
		super(EmptyObject.EMPTY);
	}

}

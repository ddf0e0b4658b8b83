// Stands in for part of the Haxe runtime: Haxe's String methods, called on Java strings.
package haxe.lang;

import haxe.root.Array;

import java.util.regex.Pattern;

public class StringExt
{
	public static Array<String> split(String s, String delimiter)
	{
		return new Array<String>(s.split(Pattern.quote(delimiter), -1));
	}

	// null past the end
	public static Integer charCodeAt(String s, int index)
	{
		return index >= 0 && index < s.length() ? Integer.valueOf(s.charAt(index)) : null;
	}

	public static String charAt(String s, int index)
	{
		return index >= 0 && index < s.length() ? String.valueOf(s.charAt(index)) : "";
	}

	// len null: to the end
	public static String substr(String s, int pos, Object len)
	{
		// Negative pos throws; Haxe counts it from the end.
		int end = len == null ? s.length() : Math.min(s.length(), pos + Runtime.toInt(len));
		return pos >= end ? "" : s.substring(pos, end);
	}

	public static int indexOf(String s, String sub, Object startIndex)
	{
		return s.indexOf(sub, startIndex == null ? 0 : Runtime.toInt(startIndex));
	}
}

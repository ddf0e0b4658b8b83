// Stands in for part of the Haxe runtime: what sys.FileSystem.stat gives, read through Runtime.getField.
package sys;

import haxe.lang.HxObject;
import haxe.root.Date;

public class FileStat extends HxObject
{
	public Date mtime;

	public FileStat(Date mtime)
	{
		this.mtime = mtime;
	}

	@Override
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
	{
		return field.equals("mtime") ? this.mtime : super.__hx_getField(field, throwErrors, isCheck, handleProperties);
	}
}

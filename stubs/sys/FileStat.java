// Stands in for part of the Haxe runtime: what sys.FileSystem.stat gives.
package sys;

import haxe.root.Date;

public class FileStat
{
	public Date mtime;

	public FileStat(Date mtime)
	{
		this.mtime = mtime;
	}
}

// Stands in for part of the Haxe runtime: sys.FileSystem.
package sys;

import haxe.lang.HaxeException;
import haxe.root.Date;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileSystem
{
	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	// with its parents
	public static void createDirectory(String path)
	{
		try
		{
			Files.createDirectories(Paths.get(path));
		}
		catch (IOException e)
		{
			throw HaxeException.wrap(e);
		}
	}

	public static FileStat stat(String path)
	{
		// Missing path: epoch here, Haxe throws.
		return new FileStat(Date.fromTime(new File(path).lastModified()));
	}
}

// Stands in for part of the Haxe runtime: sys.io.File, for text files in UTF-8.
package sys.io;

import haxe.lang.HaxeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class File
{
	public static FileOutput write(String path, boolean binary)
	{
		return new FileOutput(path, false);
	}

	public static FileOutput append(String path, boolean binary)
	{
		return new FileOutput(path, true);
	}

	public static String getContent(String path)
	{
		try
		{
			return Files.readString(Paths.get(path));
		}
		catch (IOException e)
		{
			throw HaxeException.wrap(e);
		}
	}
}

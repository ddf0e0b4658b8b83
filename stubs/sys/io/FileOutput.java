// Stands in for part of the Haxe runtime: sys.io.FileOutput, what sys.io.File.write and append open.
package sys.io;

import haxe.lang.HaxeException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileOutput
{
	private final Writer out;

	public FileOutput(String path, boolean append)
	{
		try
		{
			this.out = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw HaxeException.wrap(e);
		}
	}

	public void writeString(String s)
	{
		try
		{
			out.write(s);
		}
		catch (IOException e)
		{
			throw HaxeException.wrap(e);
		}
	}

	public void close()
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			throw HaxeException.wrap(e);
		}
	}
}

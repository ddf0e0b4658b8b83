// Stands in for part of the Haxe runtime: Haxe's StringBuf.
package haxe.root;

public class StringBuf
{
	private final StringBuilder sb = new StringBuilder();

	// any value as its text: a StringBuf adds what it holds
	public void add(Object value)
	{
		sb.append(value);
	}

	public void addChar(int c)
	{
		sb.appendCodePoint(c);
	}

	@Override
	public String toString()
	{
		return sb.toString();
	}
}

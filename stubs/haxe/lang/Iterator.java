// Stands in for part of the Haxe runtime: the iterator of Array, List and FastList, a public class
// so that Runtime.callField reaches its hasNext and next.
package haxe.lang;

public class Iterator<T> implements java.util.Iterator<T>
{
	private final java.util.Iterator<T> source;

	public Iterator(java.util.Iterator<T> source)
	{
		this.source = source;
	}

	@Override
	public boolean hasNext()
	{
		return source.hasNext();
	}

	@Override
	public T next()
	{
		return source.next();
	}
}

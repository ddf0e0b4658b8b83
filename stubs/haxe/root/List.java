// Stands in for part of the Haxe runtime: Haxe's List, kept in the order its items are added.
package haxe.root;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

public class List<T> implements Iterable<T>
{
	public int length;
	private final ArrayList<T> items = new ArrayList<T>();

	public void add(T item)
	{
		items.add(item);
		length++;
	}

	public String join(String sep)
	{
		return items.stream().map(String::valueOf).collect(Collectors.joining(sep));
	}

	public <B> List<B> map(Function<? super T, ? extends B> f)
	{
		return Lambda.map(this, f);
	}

	@Override
	public java.util.Iterator<T> iterator()
	{
		return items.iterator();
	}
}

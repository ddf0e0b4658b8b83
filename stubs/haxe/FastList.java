// Stands in for part of the Haxe runtime: haxe.FastList, iterated in the order its items are added.
package haxe;

import java.util.ArrayList;

public class FastList<T> implements Iterable<T>
{
	private final ArrayList<T> items = new ArrayList<T>();

	public void add(T item)
	{
		items.add(item);
	}

	@Override
	public java.util.Iterator<T> iterator()
	{
		return items.iterator();
	}
}

// Stands in for part of the Haxe runtime: Haxe's Array, a growable array with a length field.
package haxe.root;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

public class Array<T> implements Iterable<T>
{
	public int length;
	private final ArrayList<T> items;

	public Array()
	{
		this.items = new ArrayList<T>();
	}

	public Array(T[] values)
	{
		this.items = new ArrayList<T>(Arrays.asList(values));
		this.length = values.length;
	}

	public int push(T value)
	{
		items.add(value);
		return length = items.size();
	}

	// null when empty
	public T pop()
	{
		return length == 0 ? null : items.remove(--length);
	}

	// null past the end
	public T __get(int index)
	{
		return index >= 0 && index < length ? items.get(index) : null;
	}

	/**
	 * An index past the end throws; a Haxe Array grows instead.
	 */
	public T __set(int index, T value)
	{
		items.set(index, value);
		return value;
	}

	public Array<T> copy()
	{
		Array<T> rv = new Array<T>();
		rv.items.addAll(items);
		rv.length = length;
		return rv;
	}

	public String join(String sep)
	{
		return items.stream().map(String::valueOf).collect(Collectors.joining(sep));
	}

	// stable: equal items keep their order
	public void sort(Comparator<? super T> cmp)
	{
		items.sort(cmp);
	}

	@Override
	public java.util.Iterator<T> iterator()
	{
		return items.iterator();
	}
}

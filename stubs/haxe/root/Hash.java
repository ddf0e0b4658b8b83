// Stands in for part of the Haxe runtime: Haxe's Hash, a map from strings.
package haxe.root;

import java.util.HashMap;

public class Hash<T>
{
	private final HashMap<String, T> map = new HashMap<String, T>();

	public T get(String key)
	{
		return map.get(key);
	}

	public void set(String key, T value)
	{
		map.put(key, value);
	}
}

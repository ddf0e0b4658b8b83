// Stands in for part of the Haxe runtime: Haxe's Lambda, functions over anything iterable.
package haxe.root;

import haxe.lang.Runtime;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

public class Lambda
{
	public static <A, B> List<B> mapi(Iterable<A> it, BiFunction<Integer, ? super A, ? extends B> f)
	{
		List<B> rv = new List<B>();
		int i = 0;
		for (A item : it)
		{
			rv.add(f.apply(i++, item));
		}
		return rv;
	}

	public static <A, B> List<B> map(Iterable<A> it, Function<? super A, ? extends B> f)
	{
		return mapi(it, (i, item) -> f.apply(item));
	}

	// cmp null: equal values
	public static <A> boolean has(Iterable<A> it, A elt, BiPredicate<? super A, ? super A> cmp)
	{
		for (A item : it)
		{
			if (cmp == null ? Runtime.valEq(item, elt) : cmp.test(item, elt))
			{
				return true;
			}
		}
		return false;
	}

	// pred null: every item
	public static <A> int count(Iterable<A> it, Predicate<? super A> pred)
	{
		int n = 0;
		for (A item : it)
		{
			if (pred == null || pred.test(item))
			{
				n++;
			}
		}
		return n;
	}

	public static <A> List<A> filter(Iterable<A> it, Predicate<? super A> f)
	{
		List<A> rv = new List<A>();
		for (A item : it)
		{
			if (f.test(item))
			{
				rv.add(item);
			}
		}
		return rv;
	}

	public static <A, B> B fold(Iterable<A> it, BiFunction<? super A, B, B> f, B first)
	{
		B acc = first;
		for (A item : it)
		{
			acc = f.apply(item, acc);
		}
		return acc;
	}
}

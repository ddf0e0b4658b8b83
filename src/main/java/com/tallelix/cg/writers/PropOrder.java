package com.tallelix.cg.writers;

import com.tallelix.cg.Prop;

import java.util.Comparator;

// orders createNew's parameters: required properties before options, otherwise in the order given
public class PropOrder implements Comparator<Prop> {

	public static PropOrder __hx_current;

	@Override
	public int compare(Prop a, Prop b) {
		// false sorts before true; equal props keep their order only under a stable sort.
		return Boolean.compare(a.option, b.option);
	}
}

/*
 * Serves as a fold step over properties: params is the text built so far, empty on the first call,
 * and each property appends its own parameter with names produced by the HaxeWriter.
 */
package com.tallelix.cg.writers;

import com.tallelix.cg.Prop;

import haxe.lang.Runtime;
import haxe.root.Array;

import java.util.function.BiFunction;

// folds properties into createNew's parameter list: "name:Type", or "?name:Type" for an option
public class PropParamFolder implements BiFunction<Prop, String, String> {

	/**
	 * The writer sits in a one-element array and is read from it on each call.
	 */
	public PropParamFolder(Array<HaxeWriter> self) {
		__hx_ctor(this, self);
	}

	public static void __hx_ctor(PropParamFolder folder, Array<HaxeWriter> self) {
		folder.self = self;
	}

	public Array<HaxeWriter> self;

	@Override
	public String apply(Prop prop, String params) {
		HaxeWriter writer = this.self.__get(0);
		// Only the first parameter has no ", " before it; folding tags and then nick-name yields
		// "tags:List<String>, ?nickName:String".
		return (Runtime.valEq(params, "") ? "" : params + ", ") + (prop.option ? "?" : "")
				+ writer.getActualName(prop.name, false) + ":" + writer.getNodeActualName(prop.type, prop.option);
	}
}

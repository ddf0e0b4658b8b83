package com.tallelix.cg.writers;

import com.tallelix.cg.Ast;
import com.tallelix.cg.Model;
import com.tallelix.cg.Node;
import com.tallelix.cg.Variant;

import haxe.root.Lambda;
import haxe.root.List;

import java.util.function.Predicate;

// keeps the declarations that get a module written: neither typed nor annotated native or basic
public class NonEmptyListFilter implements Predicate<Node> {

	public static NonEmptyListFilter __hx_current;

	@Override
	public boolean test(Node type) {
		// Takes model and variant nodes only; anything not a model is read as a variant.
		List<String> annotations = (type.index == 0) ? ((Model) type.params.__get(0)).annotations
				: ((Variant) type.params.__get(0)).annotations;
		// The annotations come from "@native" and "@basic" in the sources.
		return !Ast.getNodeTyped(type) && !Lambda.has(annotations, "native", null)
				&& !Lambda.has(annotations, "basic", null);
	}
}

/*
 * Writes .cgml text under a temporary source root, loads one namespace through Ast.load, and
 * checks the resolved declarations and properties: list nesting, options, variant cases without
 * types, annotations, and the order of name lookup.
 */
package com.tallelix.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import haxe.root.Array;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AstTest {
	@TempDir
	Path dir;

	/**
	 * Files come as namespace and text pairs, each placed at its namespace path with the dots
	 * turned into directories.
	 */
	Ast load(String ns, String... files) throws Exception {
		for (int i = 0; i < files.length; i += 2) {
			Path file = dir.resolve(files[i].replace('.', '/') + ".cgml");
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
		Ast ast = new Ast();
		// Only the namespace named is passed; the others are reached through their use lines.
		ast.load(dir.toString(), new Array<String>(new String[] { ns }));
		return ast;
	}

	/**
	 * Fails the test with the missing name when the namespace has no such declaration.
	 */
	static Node declaration(Ast ast, String ns, String name) {
		for (Node node : ast.typesByNs.get(ns)) {
			if (Ast.getNodeTrueName(node).equals(name)) {
				return node;
			}
		}
		throw new AssertionError(name);
	}

	static Prop prop(Node node, String name) {
		for (Prop prop : Ast.getNodeProperties(node)) {
			if (prop.name.equals(name)) {
				return prop;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	void listSizesNestAndOptionsAreMarked() throws Exception {
		// Each list level holds its count width at param 0 and its item at param 1, so blist,
		// slist, ilist give Small, Medium, Big in turn, with T innermost.
		Ast ast = load("a", "a", "model m {\n ?o: int;\n l: blist<slist<ilist<T>>>;\n}\n");
		Node m = declaration(ast, "a", "m");
		assertTrue(prop(m, "o").option);
		assertFalse(prop(m, "l").option);
		Node small = prop(m, "l").type;
		Node medium = (Node) small.params.__get(1);
		Node big = (Node) medium.params.__get(1);
		assertSame(ListSize.Small, small.params.__get(0));
		assertSame(ListSize.Medium, medium.params.__get(0));
		assertSame(ListSize.Big, big.params.__get(0));
		assertSame(Node.T, big.params.__get(1));
	}

	@Test
	void variantCasesWithoutTypeCarryNoValue() throws Exception {
		Node v = declaration(load("a", "a", "variant v {\n none;\n some: int;\n}\n"), "a", "v");
		assertSame(Node.Void, prop(v, "none").type);
		assertEquals("int", Ast.getNodeTrueName(prop(v, "some").type));
	}

	@Test
	void annotationsBelongToTheNextDeclarationAndTypedTakesT() throws Exception {
		// Both annotations go to box, and plain begins with a fresh empty list.
		Ast ast = load("a", "a", "@yaml @readonly\nmodel box<T> {\n v: T;\n}\nmodel plain {\n}\n");
		Node box = declaration(ast, "a", "box");
		assertEquals("yaml,readonly", Ast.getNodeModel(box).annotations.join(","));
		assertTrue(Ast.getNodeTyped(box));
		assertSame(Node.T, prop(box, "v").type);
		Node plain = declaration(ast, "a", "plain");
		assertEquals(0, Ast.getNodeModel(plain).annotations.length);
		assertFalse(Ast.getNodeTyped(plain));
	}

	// its own namespace first, then those it uses in the order written, cgml.lang.basic last
	@Test
	void namesResolveInOrder() throws Exception {
		// x.one and x.two both declare item, and x.one wins because its use comes first; other
		// exists only in x.two; x.one's string is found before basic, which comes last; int is
		// left to basic. x.one uses x.main again, and x.main is still read only once.
		Ast ast = load("x.main",
				"x.main", "use x.one;\nuse x.two;\nmodel local {\n}\nmodel m : item {\n a: local;\n b: other;\n c: string;\n d: int;\n}\n",
				"x.one", "use x.main;\nmodel item {\n}\nmodel string {\n}\n",
				"x.two", "model item {\n}\nmodel other {\n}\n");
		Node m = declaration(ast, "x.main", "m");
		assertEquals("x.one", Ast.getNodeNs(Ast.getNodeType(m)));
		assertEquals("x.main", Ast.getNodeNs(prop(m, "a").type));
		assertEquals("x.two", Ast.getNodeNs(prop(m, "b").type));
		assertEquals("x.one", Ast.getNodeNs(prop(m, "c").type));
		assertEquals(Ast.BASIC, Ast.getNodeNs(prop(m, "d").type));
		// The uses keep their written order, with basic appended at the end.
		assertEquals("x.one,x.two," + Ast.BASIC, String.join(",", ast.uses.get("x.main")));
	}
}

package com.tallelix.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MainTest {
	static final String ITEMS = "model user-profile {\n ?nick-name: string;\n tags: blist<string>;\n}\n"
			+ "model admin : user-profile {\n level: int;\n}\n" + "model profiles : slist<user-profile> {\n}\n"
			+ "variant state {\n idle;\n busy: int;\n}\n";

	@TempDir
	Path dir;

	void source(String ns, String text) throws Exception {
		Path file = dir.resolve("src").resolve(ns.replace('.', '/') + ".cgml");
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	String read(String path) throws Exception {
		return Files.readString(dir.resolve(path));
	}

	int run(String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "-src";
		all[1] = dir.resolve("src").toString();
		System.arraycopy(args, 0, all, 2, args.length);
		return Main.run(all);
	}

	String stderrOf(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			assertEquals(1, run(args));
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}

	@Test
	void generatesJava() throws Exception {
		source("shop.items", ITEMS);
		assertEquals(0, run("-java", dir.resolve("java").toString(), "shop.items"));
		String model = read("java/shop/items/UserProfile.java");
		assertTrue(model.contains("package shop.items;"));
		assertTrue(model.contains("public class UserProfile{"));
		assertTrue(model.contains("public String nickName;"));
		assertTrue(model.contains("public List<String> tags;"));
		assertTrue(model.contains("if (nickName != null) {"));
		assertTrue(model.contains("__stream.writeByte(tags.size());"));
		assertTrue(model.contains("nickName = __stream.readUTF();"));
		String admin = read("java/shop/items/Admin.java");
		assertTrue(admin.contains("public class Admin extends UserProfile{"));
		assertTrue(admin.contains("public Admin(int level,String nickName,List<String> tags) {"));
		assertTrue(read("java/shop/items/Profiles.java").contains("public class Profiles extends ArrayList<UserProfile> implements List<UserProfile>{"));
		String variant = read("java/shop/items/State.java");
		assertTrue(variant.contains("public final class State {"));
		assertTrue(variant.contains("void idle();"));
		assertTrue(variant.contains("busyStorage = __stream.readInt();"));
	}

	@Test
	void generatesAs3() throws Exception {
		source("shop.items", ITEMS);
		assertEquals(0, run("-as3", dir.resolve("as3").toString(), "shop.items"));
		String model = read("as3/shop/items/UserProfile.as");
		assertTrue(model.contains("package shop.items"));
		assertTrue(model.contains("public class UserProfile"));
		assertTrue(model.contains("public var nickName:String;"));
		assertTrue(model.contains("public var tags:Vector.<String>;"));
		assertTrue(model.contains("public function writeUserProfile(__stream:IDataOutput, __obs:ObjectStorage):void"));
		assertTrue(model.contains("nickName = __stream.readUTF();"));
		assertTrue(read("as3/shop/items/Admin.as").contains("public class Admin extends UserProfile\n"));
		assertTrue(read("as3/shop/items/Profiles.as").contains("dynamic public class Profiles extends Vector.<UserProfile>\n"));
		String variant = read("as3/shop/items/State.as");
		assertTrue(variant.contains("public function match(idleMatcher:Function,busyMatcher:Function):void"));
		assertTrue(variant.contains("busyStorage = __stream.readInt();"));
	}

	@Test
	void generatesHaxe() throws Exception {
		source("shop.items", ITEMS);
		assertEquals(0, run("-haxe", dir.resolve("haxe").toString(), "shop.items"));
		String module = read("haxe/shop/Items.hx");
		assertTrue(module.startsWith("package shop;"));
		assertTrue(module.contains("class UserProfile\n"));
		assertTrue(module.contains("public var nickName:String;"));
		assertTrue(module.contains("public static function createNew(tags:List<String>, ?nickName:String)"));
		assertTrue(module.contains("stream.writeByte(tags.length);"));
		assertTrue(module.contains("nickName = stream.readString(stream.readUInt16());"));
		assertTrue(module.contains("class Admin extends UserProfile\n"));
		assertTrue(module.contains("public static function createNew(tags:List<String>, level:Int, ?nickName:String)"));
		assertTrue(module.contains("class Profiles extends List<UserProfile>\n"));
		assertTrue(module.contains("enum State"));
		assertTrue(module.contains("case 1: \n      {\n        var __v = stream.readInt31();\n        Busy(__v);"));
	}

	@Test
	void secondRunRegeneratesOnlyTouchedNamespaces() throws Exception {
		source("shop.kept", "model kept {\n a: int;\n}\n");
		source("shop.touched", "model touched {\n a: int;\n}\n");
		String out = dir.resolve("java").toString();
		assertEquals(0, run("-java", out, "shop.kept", "shop.touched"));
		Files.writeString(dir.resolve("java/shop/kept/Kept.java"), "stale");
		Files.writeString(dir.resolve("java/shop/touched/Touched.java"), "stale");
		Path touched = dir.resolve("src/shop/touched.cgml");
		Files.setLastModifiedTime(touched, FileTime.fromMillis(Files.getLastModifiedTime(touched).toMillis() + 10_000));

		assertEquals(0, run("-java", out, "shop.kept", "shop.touched"));
		assertEquals("stale", read("java/shop/kept/Kept.java"));
		assertTrue(read("java/shop/touched/Touched.java").contains("public class Touched{"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"model m {\\n a: int;\\n b: nothing;\\n}|shop/m.cgml:3: unknown type nothing",
			"model m {\\n a int;\\n}|shop/m.cgml:2: ':' expected, found int",
			"// none\\nuse shop.gone;|shop/m.cgml:2: no file",
			"variant m { a; b: int }|shop/m.cgml:1: ';' expected, found }" })
	void mistakeInSourcesIsNamedAndNothingWritten(String text, String message) throws Exception {
		source("shop.m", text.replace("\\n", "\n"));
		String err = stderrOf("-java", dir.resolve("java").toString(), "shop.m");
		assertTrue(err.contains(message), err);
		assertFalse(Files.exists(dir.resolve("java")));
	}

	@Test
	void usageWithoutTargetOrNamespace() {
		assertTrue(stderrOf("shop.m").startsWith("usage: "));
		assertTrue(stderrOf("-java", "out").startsWith("usage: "));
		assertTrue(stderrOf("-java", "out", "shop.m", "-prefix").startsWith("usage: "));
	}
}

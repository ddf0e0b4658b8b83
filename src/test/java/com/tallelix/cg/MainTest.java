/*
 * Runs Main.run end to end over sources in a temporary directory and checks the generated Java,
 * AS3 and Haxe by fragments of their text; it also compiles the Java and round trips a value
 * through it, and checks date-based regeneration, source error messages, and usage errors.
 */
package com.tallelix.cg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MainTest {
	/**
	 * Covers a dashed name, an option, a list, a model extending a model, a model extending a
	 * list, and a variant with a case that carries no value.
	 */
	static final String ITEMS = "model user-profile {\n ?nick-name: string;\n tags: blist<string>;\n}\n"
			+ "model admin : user-profile {\n level: int;\n}\n" + "model profiles : slist<user-profile> {\n}\n"
			+ "variant state {\n idle;\n busy: int;\n}\n";
	static final String CHOICE = "variant choice {\n none;\n many: slist<int>;\n ?maybe: int;\n}\n";
	/**
	 * The choice variant is added to the same namespace so that packet's optional pick resolves.
	 */
	static final String PACKET = "model packet {\n data: buffer;\n grid: slist<blist<int>>;\n ?pick: choice;\n}\n" + CHOICE;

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

	/**
	 * Every run reads from the src directory under the temporary root.
	 */
	int run(String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "-src";
		all[1] = dir.resolve("src").toString();
		System.arraycopy(args, 0, all, 2, args.length);
		return Main.run(all);
	}

	/**
	 * Captures stderr while requiring exit code 1; the finally block restores System.err even when
	 * that assertion fails.
	 */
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
		// Admin's constructor takes its own level before the inherited nickName and tags.
		assertTrue(admin.contains("public Admin(int level,String nickName,List<String> tags) {"));
		assertTrue(read("java/shop/items/Profiles.java").contains("public class Profiles extends ArrayList<UserProfile> implements List<UserProfile>{"));
		String variant = read("java/shop/items/State.java");
		assertTrue(variant.contains("public final class State {"));
		assertTrue(variant.contains("void idle();"));
		assertTrue(variant.contains("busyStorage = __stream.readInt();"));
	}

	@Test
	void generatedJavaCompilesAndReadsBackWhatItWrote() throws Exception {
		source("shop.wire", PACKET);
		Path out = dir.resolve("java");
		assertEquals(0, run("-java", out.toString(), "shop.wire"));
		Path storage = out.resolve("com/tallelix/cg/ObjectStorage.java");
		Files.createDirectories(storage.getParent());
		Files.writeString(storage, "package com.tallelix.cg;\npublic class ObjectStorage {\n public void setObjectInitialized(Object o) {}\n}\n");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), storage.toString(),
				out.resolve("shop/wire/Packet.java").toString(), out.resolve("shop/wire/Choice.java").toString()));
		try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toUri().toURL() })) {
			Class<?> packet = loader.loadClass("shop.wire.Packet");
			Object sent = packet.getConstructor().newInstance();
			packet.getField("data").set(sent, new byte[] { 1, 2, 3 });
			packet.getField("grid").set(sent, List.of(List.of(4, 5), List.of(6)));
			Class<?> choice = loader.loadClass("shop.wire.Choice");
			// Choice is built through its static of_maybe factory, since the maybe case is an
			// option holding an Integer.
			packet.getField("pick").set(sent, choice.getMethod("of_maybe", Integer.class).invoke(null, 7));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			packet.getMethod("write", DataOutput.class).invoke(sent, new DataOutputStream(bytes));
			Object received = packet.getConstructor().newInstance();
			// A fresh Packet reads back the bytes that the first one wrote.
			packet.getMethod("read", DataInput.class).invoke(received, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) packet.getField("data").get(received));
			assertEquals(List.of(List.of(4, 5), List.of(6)), packet.getField("grid").get(received));
			// The case value is stored in a private field, so reflection is needed to read it.
			Field maybe = choice.getDeclaredField("maybeStorage");
			maybe.setAccessible(true);
			assertEquals(7, maybe.get(packet.getField("pick").get(received)));
		}
	}

	@Test
	void generatesAs3() throws Exception {
		source("shop.items", ITEMS);
		source("shop.wire", PACKET);
		// One run handles two namespaces, with each class placed under its own package directory.
		assertEquals(0, run("-as3", dir.resolve("as3").toString(), "shop.items", "shop.wire"));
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
		String packet = read("as3/shop/wire/Packet.as");
		assertTrue(packet.contains(":Vector.<int> = new Vector.<int>();"));
		assertTrue(packet.contains(":int = __stream.readInt();"));
		// Packet.as must contain no "//" at all.
		assertFalse(packet.contains("//"));
		assertTrue(read("as3/shop/wire/Choice.as").contains("private var maybeStorage:OptionInt;"));
	}

	@Test
	void generatesHaxe() throws Exception {
		source("shop.items", ITEMS);
		source("shop.wire", CHOICE);
		// Haxe writes one module per namespace: shop.items becomes shop/Items.hx in package shop.
		assertEquals(0, run("-haxe", dir.resolve("haxe").toString(), "shop.items", "shop.wire"));
		String module = read("haxe/shop/Items.hx");
		assertTrue(module.startsWith("package shop;"));
		assertTrue(module.contains("class UserProfile\n"));
		assertTrue(module.contains("public var nickName:String;"));
		assertTrue(module.contains("public static function createNew(tags:List<String>, ?nickName:String)"));
		assertTrue(module.contains("stream.writeByte(tags.length);"));
		assertTrue(module.contains("nickName = stream.readString(stream.readUInt16());"));
		assertTrue(module.contains("class Admin extends UserProfile\n"));
		// For Admin, the required parameters come first, inherited tags before its own level, and
		// the option comes last.
		assertTrue(module.contains("public static function createNew(tags:List<String>, level:Int, ?nickName:String)"));
		assertTrue(module.contains("class Profiles extends List<UserProfile>\n"));
		assertTrue(module.contains("enum State"));
		assertTrue(module.contains("case 1: \n      {\n        var __v = stream.readInt31();\n        Busy(__v);"));
		String wire = read("haxe/shop/Wire.hx");
		assertTrue(wire.contains("Maybe(v:Null<Int>);"));
		assertTrue(wire.contains("var __v = new List<Int>();"));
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
		// Loading fails before any writer exists, so the output directory is never created.
		assertFalse(Files.exists(dir.resolve("java")));
	}

	@Test
	void usageWithoutTargetOrNamespace() {
		// These are: no target; no namespace; and a -prefix given last with no value.
		assertTrue(stderrOf("shop.m").startsWith("usage: "));
		assertTrue(stderrOf("-java", "out").startsWith("usage: "));
		assertTrue(stderrOf("-java", "out", "shop.m", "-prefix").startsWith("usage: "));
	}
}

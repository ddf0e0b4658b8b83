/*
 * Checks, for both DirectoryDateMark and FileDateMark, that a namespace needs generation until its
 * mark is updated, and needs it again once its source file's modification time moves forward.
 */
package com.tallelix.cg.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class DateMarkTest {
	@TempDir
	Path dir;

	/**
	 * Supplies both mark constructors; each test call passes the gen path first and the src path
	 * second.
	 */
	static Stream<BiFunction<String, String, AbstractDateMark>> marks() {
		return Stream.of(DirectoryDateMark::new, FileDateMark::new);
	}

	// each run of the program makes a fresh mark object
	@ParameterizedTest
	@MethodSource("marks")
	void onlyATouchedNamespaceNeedsGenerationAgain(BiFunction<String, String, AbstractDateMark> newMark) throws Exception {
		String src = dir.resolve("src").toString();
		String gen = dir.resolve("gen").toString();
		// The namespace shop.items is laid out as src/shop/items.cgml, with a gen/shop directory
		// made beside it.
		Path source = Files.createDirectories(dir.resolve("src/shop")).resolve("items.cgml");
		Files.writeString(source, "model item { }");
		Files.createDirectories(dir.resolve("gen/shop"));
		// Fixed times make the later five-second step forward independent of the clock and of when
		// the file was written.
		Files.setLastModifiedTime(source, FileTime.fromMillis(1_700_000_000_000L));

		AbstractDateMark first = newMark.apply(gen, src);
		assertTrue(first.getGenerationRequired("shop.items"));
		first.updateMark("shop.items");

		assertFalse(newMark.apply(gen, src).getGenerationRequired("shop.items"));

		Files.setLastModifiedTime(source, FileTime.fromMillis(1_700_000_005_000L));
		assertTrue(newMark.apply(gen, src).getGenerationRequired("shop.items"));
	}
}

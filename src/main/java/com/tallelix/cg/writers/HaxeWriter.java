/*
 * Turns a parsed Ast into Haxe source files, one module per namespace, with a class for each model
 * and an enum plus a static serializer class for each variant. write walks ast.types and picks the
 * target file from the namespace. The first type of a namespace opens the file fresh and writes
 * the package line and imports, and later types of that namespace are appended. writeModel and
 * writeVariant build one-line code text from the get*Reader and get*Writer helpers, which nest
 * from model or variant down to property, list and single value and mirror each other's byte
 * layout; codeFormat then breaks that text into indented lines. Names come from getActualName,
 * which reads the addPrefix field, and addWarnings and addYarrnetInterface also change the output.
 */
package com.tallelix.cg.writers;

import com.tallelix.cg.Ast;
import com.tallelix.cg.ListSize;
import com.tallelix.cg.Model;
import com.tallelix.cg.Node;
import com.tallelix.cg.Prop;
import com.tallelix.cg.Variant;
import com.tallelix.cg.util.FileDateMark;

import haxe.FastList;
import haxe.lang.Closure;
import haxe.lang.EmptyObject;
import haxe.lang.HaxeException;
import haxe.lang.Runtime;
import haxe.lang.StringExt;
import haxe.root.Array;
import haxe.root.Hash;
import haxe.root.Lambda;
import haxe.root.List;
import haxe.root.StringBuf;
import haxe.root.Type;

import sys.FileSystem;
import sys.io.File;
import sys.io.FileOutput;

/**
 * Uses fields of AbstractWriter: targetDir and dateMark, set at construction, and addPrefix,
 * addWarnings and addYarrnetInterface, read during generation.
 */
public class HaxeWriter extends AbstractWriter {

	/**
	 * Hands EmptyObject to the superclass constructor and then initialises through __hx_ctor, so
	 * field setup lives in one static method that __hx_create also reaches through this
	 * constructor.
	 */
	public HaxeWriter(String targetDir, FileDateMark dateMark) {
		super(EmptyObject.EMPTY);
		__hx_ctor(this, targetDir, dateMark);
	}

	/**
	 * Stores the output root directory and the date mark that write asks which namespaces need
	 * regenerating and updates after each namespace it writes.
	 */
	public static void __hx_ctor(HaxeWriter self, String targetDir, FileDateMark dateMark) {
		self.targetDir = targetDir;
		self.dateMark = dateMark;
	}

	/**
	 * Joins chain and ident with a dot, leaving out whichever is empty: ("a", "b") gives "a.b" and
	 * ("a", "") gives "a".
	 */
	public static String makeOn(String chain, String ident) {
		Array<String> parts = new Array();
		if (!Runtime.valEq(chain, "")) {
			parts.push(chain);
		}
		if (!Runtime.valEq(ident, "")) {
			parts.push(ident);
		}
		return parts.join(".");
	}

	// indents generated code by braces and breaks lines after statements
	public static String codeFormat(String hx) {
		// Character codes for the five characters the loop reacts to; comparisons go through
		// Runtime.eq because charCodeAt returns an Object rather than an int.
		Object cs = StringExt.charCodeAt(";", 0);
		Object co = StringExt.charCodeAt("{", 0);
		Object cc = StringExt.charCodeAt("}", 0);
		Object cn = StringExt.charCodeAt("\n", 0);
		Object cw = StringExt.charCodeAt(" ", 0);
		StringBuf sb = new StringBuf();
		int i = 0;
		int indent = 0;
		// indent counts spaces and changes by two at each brace; unbalanced closing braces can
		// push it below zero, and then the padding loops add nothing.
		int l = hx.length();
		while (i < l) {
			Object c = StringExt.charCodeAt(hx, i);
			i++;
			// n looks one character ahead, so a ';' or '}' directly before a '}' gets no line
			// break of its own; the following '}' starts its own line, and no empty line appears
			// between them.
			Object n = StringExt.charCodeAt(hx, i);
			// Example: "a{b;}" becomes "a", a break, "{", a break and two spaces, "b;" plus two
			// padding spaces but no break because a '}' follows, then a break and "}" at column
			// zero.
			if (Runtime.eq(c, cs)) {
				int k = 0;
				sb.addChar(Runtime.toInt(c));
				if (!Runtime.eq(n, cc)) {
					sb.addChar(Runtime.toInt(cn));
				}
				while (k < indent) {
					k++;
					sb.addChar(Runtime.toInt(cw));
				}
			} else if (Runtime.eq(c, co)) {
				// An opening brace goes on its own line at the current depth; the depth then grows
				// by two and the next line is padded to it.
				int k = 0;
				sb.addChar(Runtime.toInt(cn));
				while (k < indent) {
					k++;
					sb.addChar(Runtime.toInt(cw));
				}
				sb.addChar(Runtime.toInt(c));
				sb.addChar(Runtime.toInt(cn));
				indent = indent + 2;
				k = 0;

				while (k < indent) {
					k++;
					sb.addChar(Runtime.toInt(cw));
				}
			} else if (Runtime.eq(c, cc)) {
				// A closing brace first lowers the depth by two so it lines up with its opening
				// brace, then starts a new padded line unless another '}' comes next.
				int k = 0;
				sb.addChar(Runtime.toInt(cn));
				indent = indent - 2;
				while (k < indent) {
					k++;
					sb.addChar(Runtime.toInt(cw));
				}
				sb.addChar(Runtime.toInt(c));
				if (!Runtime.eq(n, cc)) {
					sb.addChar(Runtime.toInt(cn));
				}
				k = 0;
				while (k < indent) {
					k++;
					sb.addChar(Runtime.toInt(cw));
				}
			} else {
				sb.addChar(Runtime.toInt(c));
			}
		}
		return sb.toString();
	}

	/**
	 * Builds an instance through the EmptyObject constructor, so targetDir and dateMark stay
	 * unset.
	 */
	public static Object __hx_createEmpty() {
		return new HaxeWriter(EmptyObject.EMPTY);
	}

	/**
	 * Reflective construction: arr holds the target directory at index 0 and the FileDateMark at
	 * index 1.
	 */
	public static Object __hx_create(Array arr) {
		return new HaxeWriter(Runtime.toString(arr.__get(0)), (FileDateMark) arr.__get(1));
	}

	/**
	 * Sets neither targetDir nor dateMark; __hx_createEmpty relies on this.
	 */
	public HaxeWriter(EmptyObject empty) {
		super(EmptyObject.EMPTY);
	}

	// joins dash-separated parts in camel case, optionally prefixed
	public String getActualName(String name, Object withPrefix) {
		// A null withPrefix counts as true. The flag sits in a one-element array so the mapping
		// lambda can clear it after the first segment, while the prefix test on the left of the
		// concatenation runs before the lambda and still sees the caller's value.
		Object prefixFlag = (withPrefix == null) ? true : withPrefix;
		Array<Object> flagHolder = new Array(new Object[] { prefixFlag });
		return (this.addPrefix != null && Runtime.toBool(flagHolder.__get(0)) ? this.addPrefix : "")
				+ Lambda.mapi(StringExt.split(name, "-"), (idx, item) -> {
					String segment = item;
					boolean lf = Runtime.toBool(flagHolder.__get(0));

					flagHolder.__set(0, false);
					// Only the first segment can start lowercase, and only when the flag was
					// false: "my-prop" gives "myProp" with false and "MyProp" with true, with
					// addPrefix, when set, in front of the latter. Dots are kept, so
					// "this.my-prop" with false gives "this.myProp".
					if (idx == 0 && !lf) {
						segment = segment.substring(0, 1).toLowerCase() + segment.substring(1, segment.length());
					} else {
						segment = segment.substring(0, 1).toUpperCase() + segment.substring(1, segment.length());
					}

					return segment;
				}).join("");
	}

	/**
	 * Basic models map by name to Haxe built-in types. nullable turns Bool, Int and Float into
	 * their Null<> forms and leaves String, Bytes and List as they are. A basic model whose name
	 * is not listed yields null. Any other model takes its camel-cased, prefixed name.
	 */
	public String getModelActualName(Model model, Object nullable) {
		nullable = nullable == null ? false : Runtime.toBool(nullable);
		if (Lambda.has(model.annotations, "basic", null)) {
			String rv = null;
			switch (model.name) {
			case "buffer":

				rv = "Bytes";
				break;
			case "string":

				rv = "String";
				break;
			case "bool":

				if (Runtime.toBool(nullable)) {
					rv = "Null<Bool>";
				} else {
					rv = "Bool";
				}

				break;
			case "byte":

				if (Runtime.toBool(nullable)) {
					rv = "Null<Int>";
				} else {
					rv = "Int";
				}
				break;
			case "ushort":

				if (Runtime.toBool(nullable)) {
					rv = "Null<Int>";
				} else {
					rv = "Int";
				}
				break;
			case "short":

				if (Runtime.toBool(nullable)) {
					rv = "Null<Int>";
				} else {
					rv = "Int";
				}
				break;
			case "ubyte":

				if (Runtime.toBool(nullable)) {
					rv = "Null<Int>";
				} else {
					rv = "Int";
				}
				break;
			case "int":

				if (Runtime.toBool(nullable)) {
					rv = "Null<Int>";
				} else {
					rv = "Int";
				}
				break;
			case "slist":
			case "ilist":
			case "blist":
				rv = "List";
				break;
			case "float":
				if (Runtime.toBool(nullable)) {
					rv = "Null<Float>";
				} else {
					rv = "Float";
				}
				break;
			}
			return rv;
		} else
			return this.getActualName(model.name, null);
	}

	/**
	 * Dispatches on the node's enum index: 0 is a model, 1 a variant, and 2 a list whose item type
	 * is params[1]; 3 gives null and 4 the type parameter T. Only the model case receives
	 * nullable, and list items are named without it, so a list of int is List<Int>.
	 */
	public String getNodeActualName(Node node, Object nullable) {
		nullable = nullable == null ? false : Runtime.toBool(nullable);
		String stmt = null;
		switch (node.index) {
		case 0: {
			Model model = ((Model) node.params.__get(0));
			stmt = this.getModelActualName(model, nullable);
			break;
		}
		case 1: {
			Variant variant = ((Variant) node.params.__get(0));
			stmt = this.getActualName(variant.name, null);
			break;
		}
		case 2: {
			Node itemType = ((Node) node.params.__get(1));
			stmt = "List<" + this.getNodeActualName(itemType, null) + ">";
			break;
		}
		case 3: {
			stmt = null;
			break;
		}
		case 4: {
			stmt = "T";
			break;
		}
		}
		return stmt;
	}

	/**
	 * For each ancestor reached through model.type, emits an override of that ancestor's writeX
	 * that just calls super. It recurses upward into the same buffer and stops when there is no
	 * parent model or the parent is slist, blist or ilist. A null rv starts a new buffer at the
	 * top call.
	 */
	public StringBuf writeParentWritersOverride(Model trueModel, Model model, StringBuf rv) {
		if (null == rv) {
			rv = new StringBuf();
		}
		Model parentModel = Ast.getNodeModel(model.type);
		if (parentModel != null && !Runtime.valEq(parentModel.name, "slist")
				&& !Runtime.valEq(parentModel.name, "blist") && !Runtime.valEq(parentModel.name, "ilist")) {
			rv.add("override public function write");
			rv.add(this.getActualName(parentModel.name, null));
			rv.add("(stream:Output) {");
			rv.add("super.write");
			rv.add(this.getActualName(parentModel.name, null));
			rv.add("(stream);");
			rv.add("// TODO: Make warnings in cgmlc.");
			rv.add("}");
			this.writeParentWritersOverride(trueModel, parentModel, rv);
		}
		return rv;
	}

	/**
	 * Emits one statement reading from stream into the dotted target on. Primitive true names are
	 * matched first and get fixed stream calls; strings carry a UInt16 length and buffers an Int31
	 * length in front of their data. A model target calls its readX, first assigning a new
	 * instance when assignNew is set, and a variant target takes its serializer's static read.
	 * effectiveFirstTime prefixes var, and other node kinds throw.
	 */
	public StringBuf getSimpleReader(Array<String> ochain, Node node, boolean effectiveFirstTime,
			boolean assignNew) {
		String siName = Ast.getNodeTrueName(node);
		String on = this.getActualName(ochain.join("."), false);
		StringBuf rv = new StringBuf();
		if (effectiveFirstTime) {
			rv.add("var ");
		}
		switch (siName) {
		case "bool":
			rv.add(on + " = stream.readByte() > 0;");
			break;
		case "byte":
			rv.add(on + " = stream.readInt8();");
			break;
		case "ubyte":
			rv.add(on + " = stream.readByte();");
			break;
		case "short":
			rv.add(on + " = stream.readInt16();");
			break;
		case "ushort":
			rv.add(on + " = stream.readUInt16();");
			break;
		case "int":
			rv.add(on + " = stream.readInt31();");
			break;
		case "float":
			rv.add(on + " = stream.readFloat();");
			break;
		case "string":
			rv.add(on + " = stream.readString(stream.readUInt16());");
			break;
		case "buffer":
			rv.add(on + " = stream.read(stream.readInt31());");
			break;
		default:
			switch (node.index) {
			case 0: {
				String iName = this.getActualName(siName, null);
				if (assignNew) {
					rv.add(on);
					rv.add(" = new ");
					rv.add(iName);
					rv.add("();");
				}
				rv.add(on);
				rv.add(".read");
				rv.add(iName);
				rv.add("(stream);");
				break;
			}
			case 1: {
				String iName = this.getActualName(siName, null);
				rv.add(on);
				rv.add(" = ");
				rv.add(iName);
				rv.add("Serializer.read(stream);");
				break;
			}
			default:
				throw HaxeException.wrap("internal error");
			}
		}
		return rv;
	}

	/**
	 * Emits a loop that reads a count-prefixed list. The count width follows the ListSize index,
	 * matching getListWriter: 0 a byte, 1 a UInt16, 2 an Int31. A Void item type yields nothing,
	 * and T items are typed as IYarrnetModel.
	 */
	public StringBuf getListReader(Array<String> ochain, Node itemType, ListSize size, boolean effectiveFirstTime,
			boolean assignNew) {
		StringBuf rv = new StringBuf();
		if (itemType == Node.Void) {
			return rv;
		}
		String on = this.getActualName(ochain.join("."), false);
		String an = this.getNodeActualName(itemType, null);
		if (itemType == Node.T) {
			an = "IYarrnetModel";
		}
		// When the target is this, the model itself is the list, so items are pushed into it and
		// no new List is created.
		if (!Runtime.valEq(on, "this")) {
			if (effectiveFirstTime) {
				rv.add("var ");
			}
			rv.add(on);
			rv.add(" = ");
			rv.add("new List<");
			rv.add(an);
			rv.add(">();");
		}
		switch (Type.enumIndex(size)) {
		case 0: {
			rv.add("for (__i in 0 ... stream.readByte()) {");
			break;
		}
		case 1: {
			rv.add("for (__i in 0 ... stream.readUInt16()) {");
			break;
		}
		case 2: {
			rv.add("for (__i in 0 ... stream.readInt31()) {");
			break;
		}
		default:
			break;
		}
		// Each item is declared afresh as __item, and a model item gets a new instance before its
		// own read.
		rv.add(this.getSimpleReader(new Array(new String[] { "__item" }), itemType, true, true));
		rv.add(on);
		rv.add(".push(__item);");
		rv.add("}");
		return rv;
	}

	/**
	 * Wraps a single or list read. nullable adds a test on the presence byte that getPropWriter
	 * writes, where a nonzero byte means a value follows.
	 */
	public StringBuf getPropReader(Array<String> ochain, Node type, boolean nullable, Node rootNode,
			boolean effectiveFirstTime, boolean assignNew) {
		StringBuf rv = new StringBuf();
		if (nullable) {
			rv.add("if (stream.readByte() > 0) {");
		}
		switch (type.index) {
		case 0: {
			rv.add(this.getSimpleReader(ochain, type, effectiveFirstTime, assignNew));
			break;
		}
		case 1: {
			rv.add(this.getSimpleReader(ochain, type, effectiveFirstTime, assignNew));
			break;
		}
		case 2: {
			ListSize size = ((ListSize) type.params.__get(0));
			Node itemType = ((Node) type.params.__get(1));
			rv.add(this.getListReader(ochain, itemType, size, effectiveFirstTime, assignNew));
			break;
		}
		// Nodes with index 3 or 4 have no wire form here, so reaching them throws.
		case 3:
		case 4: {
			throw HaxeException.wrap("Internal error");
		}
		default:
			break;
		}
		if (nullable) {
			rv.add("}");
		}
		return rv;
	}

	/**
	 * Mirrors getSimpleReader. Variants go to the serializer's static write, and primitives go to
	 * fixed stream calls, with bool sent as 1 or 0 and strings and buffers preceded by their
	 * length. Any other name calls writeX on the target, or plain write when the true name is "t".
	 */
	public String getSimpleWriter(Array<String> ochain, Node node) {
		String on = this.getActualName(ochain.join("."), false);
		String siName = Ast.getNodeTrueName(node);
		String rv = null;
		switch (node.index) {
		case 1: {
			String iName = this.getActualName(siName, null);
			rv = iName + "Serializer.write" + "(stream, " + on + ");";
			break;
		}
		default:
			switch (siName) {
			case "bool":
				rv = "stream.writeByte(" + on + "?1:0);";
				break;
			case "ubyte":
				rv = "stream.writeByte(" + on + ");";
				break;
			case "byte":
				rv = "stream.writeInt8(" + on + ");";
				break;
			case "short":
				rv = "stream.writeInt16(" + on + ");";
				break;
			case "ushort":
				rv = "stream.writeUInt16(" + on + ");";
				break;
			case "int":
				rv = "stream.writeInt31(" + on + ");";
				break;
			case "float":
				rv = "stream.writeFloat(" + on + ");";
				break;
			case "string":
				rv = "stream.writeUInt16(" + on + ".length);" + "stream.writeString(" + on + ");";
				break;
			case "buffer":
				rv = "stream.writeInt31(" + on + ".length);" + "stream.write(" + on + ");";
				break;
			default:
				rv = on + ".write"
						+ (!Runtime.valEq(siName, "t") ? this.getActualName(siName, null) : "") + "(stream);";
				break;
			}

			break;
		}
		return rv;
	}

	/**
	 * Writes the item count in the width chosen by ListSize, then each item through
	 * getSimpleWriter under the loop variable __item. A Void item type yields nothing.
	 */
	public StringBuf getListWriter(Array<String> ochain, Node itemType, ListSize size) {
		StringBuf rv = new StringBuf();
		if (itemType == Node.Void) {
			return rv;
		}
		String on = this.getActualName(ochain.join("."), false);
		switch (Type.enumIndex(size)) {
		case 0: {
			rv.add("stream.writeByte(" + on + ".length);");
			break;
		}
		case 1: {
			rv.add("stream.writeUInt16(" + on + ".length);");
			break;
		}
		case 2: {
			rv.add("stream.writeInt31(" + on + ".length);");
			break;
		}
		default:
			break;
		}
		rv.add("for (__item in ");
		rv.add(on);
		rv.add(") {");
		rv.add(this.getSimpleWriter(new Array(new String[] { "__item" }), itemType));
		rv.add("}");
		return rv;
	}

	/**
	 * A nullable value is wrapped in a null test that writes a presence byte of 1 before it. The
	 * closing else writes 0, which is the byte getPropReader tests.
	 */
	public StringBuf getPropWriter(Array<String> ochain, Node type, boolean nullable, Node rootNode) {
		StringBuf rv = new StringBuf();
		String on = this.getActualName(ochain.join("."), false);
		if (nullable) {
			rv.add("if (" + on + " != null) {");
			rv.add("stream.writeByte(1);");
		}
		switch (type.index) {
		case 0: {
			rv.add(this.getSimpleWriter(ochain, type));
			break;
		}
		case 1: {
			rv.add(this.getSimpleWriter(ochain, type));
			break;
		}
		case 2: {
			ListSize size = ((ListSize) type.params.__get(0));
			Node itemType = ((Node) type.params.__get(1));
			rv.add(this.getListWriter(ochain, itemType, size));
			break;
		}
		case 3:
		case 4: {
			throw HaxeException.wrap("Internal error");
		}
		default:
			break;
		}
		if (nullable) {
			rv.add("}else stream.writeByte(0);");
		}
		return rv;
	}

	/**
	 * Emits a switch expression on a tag byte that rebuilds the enum value. The tag is the
	 * property's position in variant.properties, counted over all properties including those
	 * without payload, so for a (no payload) and b:int the tags are 0 and 1, as getVariantWriter
	 * writes them. The target is used as joined, without getActualName.
	 */
	public StringBuf getVariantReader(Array<String> ochain, Variant variant, boolean effectiveFirstTime) {
		StringBuf rv = new StringBuf();
		String ocj = ochain.join(".");
		if (effectiveFirstTime) {
			rv.add("var ");
		}
		rv.add(ocj + " = switch (stream.readByte()) {");
		int i = 0;
		for (Prop property : variant.properties) {
			if (property.type != Node.Void) {
				rv.add("case ");
				rv.add(i);
				rv.add(": {");
				// An optional payload needs __v declared with a Null type before the presence
				// test, so the inner read is told not to declare it again; for a required payload
				// the read itself declares __v.
				if (property.option) {
					rv.add("var __v:" + this.getNodeActualName(property.type, true) + " = null;");
				}
				rv.add(this.getPropReader(new Array(new String[] { "__v" }), property.type, property.option, Node.Void,
						!property.option, true));
				rv.add(this.getActualName(property.name, null) + "(__v);");
				rv.add("}");
			} else {
				rv.add("case ");
				rv.add(i);
				rv.add(": ");
				rv.add(this.getActualName(property.name, null));
				rv.add(";");
			}
			i++;
		}
		rv.add("}");
		return rv;
	}

	/**
	 * Emits a switch over the enum value that writes the same positional tag byte as
	 * getVariantReader, then the payload bound to __v, with the property's option flag deciding
	 * whether a presence byte precedes it.
	 */
	public StringBuf getVariantWriter(Array<String> ochain, Variant variant) {
		StringBuf rv = new StringBuf();
		String ocj = ochain.join(".");
		rv.add("switch (" + ocj + ") {");
		int i = 0;
		for (Prop property : variant.properties) {
			if (property.type != Node.Void) {
				rv.add("case ");
				rv.add(this.getActualName(property.name, null));
				rv.add("(__v): {");
				rv.add("stream.writeByte(" + i + ");");
				rv.add(this.getPropWriter(new Array(new String[] { "__v" }), property.type, property.option, null));
				rv.add("}");
			} else {
				rv.add("case ");
				rv.add(this.getActualName(property.name, null));
				rv.add(": {");
				rv.add("stream.writeByte(" + i + ");");
				rv.add("}");
			}
			i++;
		}

		rv.add("}");
		return rv;
	}

	/**
	 * Builds an enum with one constructor per property, taking a v argument when the property has
	 * a payload. Typed variants get only the enum. Others also get a NameSerializer class whose
	 * read declares __v from the tag switch and returns it, and whose write takes the value as
	 * __v. The name is printed to standard output.
	 */
	public String writeVariant(Variant variant) {
		System.out.println(" h " + this.getActualName(variant.name, null));
		StringBuf rv = new StringBuf();
		rv.add("enum " + this.getActualName(variant.name, null));
		if (variant.typed) {
			rv.add("<T>");
		}
		rv.add(" {");
		for (Prop property : variant.properties) {
			rv.add(this.getActualName(property.name, null));
			if (property.type != Node.Void) {
				rv.add("(v:");
				rv.add(this.getNodeActualName(property.type, property.option));
				rv.add(")");
			}
			rv.add(";");
		}
		rv.add("}");
		if (!variant.typed) {
			rv.add("class " + this.getActualName(variant.name, null));
			rv.add("Serializer {");
			rv.add("public static function read(stream:Input){");
			rv.add(this.getVariantReader(new Array(new String[] { "__v" }), variant, true));
			rv.add("return __v;");
			rv.add("}");
			rv.add("public static function write(stream:Output, __v:" + this.getActualName(variant.name, null) + "){");
			rv.add(this.getVariantWriter(new Array(new String[] { "__v" }), variant));
			rv.add("}");
			rv.add("}");
		}
		return rv.toString();
	}

	/**
	 * Emits the body of readX. When the model has a parent type, the parent part is read into this
	 * first, so a model parent becomes this.readParent(stream) and a list parent fills this
	 * itself. Each property then gets a copy of the chain plus its name, so names do not pile up
	 * across properties. With no parent the chain stays empty and targets are bare field names.
	 */
	public StringBuf getModelReader(Array<String> ochain, Model model, Node rootNode) {
		StringBuf rv = new StringBuf();
		if (model.type != Node.Void) {
			if (ochain == null || ochain.length < 1) {
				ochain = new Array(new String[] { "this" });
			}
			rv.add(this.getPropReader(ochain, model.type, false, Node.Void, false, false));
		}
		for (Prop prop : model.properties) {
			Array<String> chain = ochain.copy();
			chain.push(prop.name);
			rv.add(this.getPropReader(chain, prop.type, prop.option, rootNode, false, true));
		}
		return rv;
	}

	/**
	 * Mirror of getModelReader for writeX: parent part first, then properties in declaration
	 * order, so both sides use the same byte order.
	 */
	public StringBuf getModelWriter(Array<String> ochain, Model model, Node rootNode) {
		StringBuf rv = new StringBuf();
		if (model.type != Node.Void) {
			if (ochain == null || ochain.length < 1) {
				ochain = new Array(new String[] { "this" });
			}
			rv.add(this.getPropWriter(ochain, model.type, false, null));
		}
		for (Prop prop : model.properties) {
			Array<String> chain = ochain.copy();
			chain.push(prop.name);
			rv.add(this.getPropWriter(chain, prop.type, prop.option, rootNode));
		}
		return rv;
	}

	/**
	 * Builds the whole class as one line of text for codeFormat. self wraps this for
	 * PropParamFolder, which folds the sorted properties into the createNew parameter list.
	 */
	public String writeModel(Model model) {
		Array<HaxeWriter> self = new Array(new HaxeWriter[] { this });
		System.out.println(" h " + this.getActualName(model.name, null));
		StringBuf rv = new StringBuf();
		boolean isList = Ast.getNodeIsList(model.type);

		rv.add("class ");
		rv.add(this.getActualName(model.name, null));

		if (model.type != Node.Void) {
			rv.add(" extends ");
			rv.add(this.getNodeActualName(model.type, null));
		}
		// IYarrnetModel is added only for untyped models and only when addYarrnetInterface is on.
		if (!model.typed && this.addYarrnetInterface) {
			if (model.type != Node.Void) {
				rv.add(", ");
			}
			rv.add(" implements IYarrnetModel");
		}
		rv.add("{");

		// generate properties
		for (Prop prop : model.properties) {
			String propName = this.getActualName(prop.name, false);

			rv.add("public var ");
			rv.add(propName);
			rv.add(":");
			rv.add(this.getNodeActualName(prop.type, prop.option));
			rv.add(";");
		}
		// generate constructor
		if (model.type == Node.Void) {
			rv.add("public function new() { }");
		} else {
			rv.add("public function new() { super(); }");
		}

		// Typed models get fields and a constructor but no stream methods. For the rest, write and
		// read delegate to per-level writeX and readX named after the model, so a child's readX
		// can call readParent on this. override is emitted only when the model has a parent that
		// is not a list.
		if (!model.typed) {
			if (model.type != Node.Void && !isList) {
				rv.add("override ");
			}
			rv.add("public function write(stream:Output) {");
			rv.add("write");
			rv.add(this.getActualName(model.name, null));
			rv.add("(stream);}");

			if (this.addWarnings) {
				rv.add(this.writeParentWritersOverride(model, model, null));
			}

			// static factory reading an instance from a stream
			rv.add("public static function createFromStream(stream:Input)");
			rv.add("{");

			// instance creation
			rv.add("var instance = new " + this.getActualName(model.name, null) + "();");
			rv.add("instance.read(stream);");
			rv.add("return instance;");
			rv.add("}");

			// parametered constructor
			rv.add("public static function createNew(");
			// Parameter order comes from sorting getFullProperties(true) with a shared PropOrder
			// instance. The assignments below walk the same sorted array and take each field and
			// argument name from getActualName with the prefix off.
			Array<Prop> sortedProperties = model.getFullProperties(true);
			sortedProperties.sort(PropOrder.__hx_current != null ? PropOrder.__hx_current
					: (PropOrder.__hx_current = new PropOrder()));
			rv.add(Lambda.fold(sortedProperties, new PropParamFolder(self), ""));
			rv.add(")");
			rv.add("{");

			// instance creation
			rv.add("var __instance = new " + this.getActualName(model.name, null) + "();");
			{
				int i = 0;

				while (i < sortedProperties.length) {
					Prop prop = sortedProperties.__get(i);
					++i;
					String propName = this.getActualName(prop.name, false);

					rv.add("__instance." + "" + propName + " = " + propName + ";");
				}
			}

			rv.add("return __instance;");
			rv.add("}");

			rv.add("public function write");
			rv.add(this.getActualName(model.name, null));
			rv.add("(stream:Output) {");
			rv.add(this.getModelWriter(new Array(new String[] {}), model, null));
			rv.add("}");

			if (model.type != Node.Void && !isList) {
				rv.add("override ");
			}
			rv.add("public function read(stream:Input) {");
			rv.add("read");
			rv.add(this.getActualName(model.name, null));
			rv.add("(stream);}");
			rv.add("public function read");
			rv.add(this.getActualName(model.name, null));
			rv.add("(stream:Input) {");
			rv.add(this.getModelReader(new Array(new String[] {}), model, null));
			rv.add("}");
		}
		rv.add("}");
		return rv.toString();
	}

	public StringBuf addListImports(String fileContent) {
		StringBuf rv = new StringBuf();
		return rv;
	}

	@Override
	public void write(Ast ast, boolean addWarnings, boolean addYarrnetInterface, String addPrefix) {
		super.write(ast, addWarnings, addYarrnetInterface, addPrefix);
		// for each type which ns has to be generated
		if (!FileSystem.exists(this.targetDir)) {
			FileSystem.createDirectory(targetDir);
		}
		// opens counts the types already written for each namespace during this call. The first
		// type opens the module file with File.write and writes the header, and later ones use
		// File.append.
		Hash<Object> opens = new Hash<Object>();
		for (Node type : ast.types) {
			if (Ast.getNodeTyped(type)) {
				// typed types are not generated
				continue;
			}
			String ns = Ast.getNodeNs(type);
			List<String> annotations = null;
			switch (type.index) {
			case 0: {
				Model model = ((Model) type.params.__get(0));
				annotations = model.annotations;
				break;
			}
			case 1: {
				Variant variant = ((Variant) type.params.__get(0));
				annotations = variant.annotations;
				break;
			}
			default:
				annotations = null;
				break;
			}
			if (annotations != null && (Lambda.has(annotations, "native", null) || Lambda.has(annotations, "basic", null))
					|| !this.dateMark.getGenerationRequired(ns)) {
				// skip native and basic types, and namespaces that need no generation
				continue;
			}
			// Namespace a.b.c maps to targetDir/a/b/C.hx with package a.b: the last segment,
			// capitalised, names the module file.
			Array<String> ns_parts = StringExt.split(ns, ".");
			String fn = Runtime.toString(ns_parts.pop()) + ".hx";
			fn = fn.substring(0, 1).toUpperCase() + fn.substring(1, fn.length());
			String path = this.targetDir + "/" + ns_parts.join("/") + "/" + fn;

			// path-making
			if (!FileSystem.exists(path)) {
				// Creates each missing directory along the namespace path one level at a time
				// under targetDir, for example a, then a/b.
				String pathBuf = this.targetDir;
				int n = 0;

				while (n < ns_parts.length) {
					String pathPart = ns_parts.__get(n);
					++n;
					pathBuf = pathBuf + "/" + pathPart;
					if (!FileSystem.exists(pathBuf)) {
						FileSystem.createDirectory(pathBuf);
					}
				}
			}

			// FILE management
			Object nsOpens = opens.get(ns);
			if (nsOpens == null) {
				nsOpens = 0;
			}
			FileOutput fout;
			if (Runtime.compare(nsOpens, 0) > 0) {
				fout = File.append(path, false);
			} else {
				fout = File.write(path, false);
			}
			// write the file header
			if (Runtime.eq(nsOpens, 0)) {
				fout.writeString("package " + ns_parts.join(".") + ";\n\n");
				FastList<String> nsImports = ast.uses.get(ns);
				if (nsImports != null) {
					for (String nsImportString : nsImports) {
						if (Runtime.valEq(nsImportString, "cgml.lang.basic")) {
							continue;
						}
						// An import is written only for a used namespace with at least one type
						// passing NonEmptyListFilter, as its module path with the last segment
						// capitalised, so x.y.z becomes import x.y.Z; cgml.lang.basic is never
						// imported.
						if (ast.typesByNs.get(nsImportString) == null
								|| Lambda.filter(ast.typesByNs.get(nsImportString), NonEmptyListFilter.__hx_current != null
										? NonEmptyListFilter.__hx_current
										: (NonEmptyListFilter.__hx_current = new NonEmptyListFilter())).length == 0) {
							continue;
						}
						Array<String> nsImportPath = StringExt.split(nsImportString, ".");
						String nsImportModule = Runtime.toString(nsImportPath.pop());
						nsImportModule = StringExt.charAt(nsImportModule, 0).toUpperCase()
								+ StringExt.substr(nsImportModule, 1, null);
						nsImportPath.push(nsImportModule);
						fout.writeString("import " + nsImportPath.join(".") + ";\n");
					}
				}
				fout.writeString("\n");
				if (addYarrnetInterface) {
					fout.writeString("import com.tallelix.net.IYarrnetModel;\n");
				}
				fout.writeString("import haxe.io.Input;\n");
				fout.writeString("import haxe.io.Output;\n");
				fout.writeString("import haxe.io.Bytes;\n");

				fout.writeString("\n");
			}

			opens.set(ns, nsOpens = Runtime.toInt(nsOpens) + 1);

			String hx = null;
			switch (type.index) {
			case 0: {
				Model model = ((Model) type.params.__get(0));
				hx = this.writeModel(model);
				break;
			}
			case 1: {
				Variant variant = ((Variant) type.params.__get(0));
				hx = this.writeVariant(variant);
				break;
			}
			default:
				throw HaxeException.wrap("Internal error");
			}

			// Only the type body goes through codeFormat; the header above is written with its own
			// line breaks.
			fout.writeString(HaxeWriter.codeFormat(hx));
			fout.writeString("\n");

			// The file is closed after each type and the namespace's mark updated, so a namespace
			// is marked even while more of its types follow.
			fout.close();
			this.dateMark.updateMark(ns);
		}
	}

	/**
	 * Field access by name: each method name returns a Closure bound to this instance for later
	 * calls, and other names go to the superclass.
	 */
	@Override
	public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties) {
		switch (field) {
		case "addListImports":
			return new Closure(this, "addListImports");
		case "getActualName":
			return new Closure(this, "getActualName");
		case "getListReader":
			return new Closure(this, "getListReader");
		case "getListWriter":
			return new Closure(this, "getListWriter");
		case "getModelActualName":
			return new Closure(this, "getModelActualName");
		case "getModelReader":
			return new Closure(this, "getModelReader");
		case "getModelWriter":
			return new Closure(this, "getModelWriter");
		case "getNodeActualName":
			return new Closure(this, "getNodeActualName");
		case "getPropReader":
			return new Closure(this, "getPropReader");
		case "getPropWriter":
			return new Closure(this, "getPropWriter");
		case "getSimpleReader":
			return new Closure(this, "getSimpleReader");
		case "getSimpleWriter":
			return new Closure(this, "getSimpleWriter");
		case "getVariantReader":
			return new Closure(this, "getVariantReader");
		case "getVariantWriter":
			return new Closure(this, "getVariantWriter");
		case "write":
			return new Closure(this, "write");
		case "writeModel":
			return new Closure(this, "writeModel");
		case "writeParentWritersOverride":
			return new Closure(this, "writeParentWritersOverride");
		case "writeVariant":
			return new Closure(this, "writeVariant");
		default:
			return super.__hx_getField(field, throwErrors, isCheck, handleProperties);
		}
	}

	/**
	 * Calls a method by name, taking arguments from dynargs in declaration order and casting each,
	 * with Boolean flags converted through Runtime.toBool. write is routed through
	 * Runtime.slowCallField rather than called directly.
	 */
	@Override
	public Object __hx_invokeField(String field, Array dynargs) {
		switch (field) {
		case "addListImports":
			return this.addListImports(Runtime.toString(dynargs.__get(0)));
		case "getActualName":
			return this.getActualName(Runtime.toString(dynargs.__get(0)), dynargs.__get(1));
		case "getListReader":
			return this.getListReader((Array) dynargs.__get(0), (Node) dynargs.__get(1),
					(ListSize) dynargs.__get(2), Runtime.toBool(dynargs.__get(3)),
					Runtime.toBool(dynargs.__get(4)));
		case "getListWriter":
			return this.getListWriter((Array) dynargs.__get(0), (Node) dynargs.__get(1),
					(ListSize) dynargs.__get(2));
		case "getModelActualName":
			return this.getModelActualName((Model) dynargs.__get(0), dynargs.__get(1));
		case "getModelReader":
			return this.getModelReader((Array) dynargs.__get(0), (Model) dynargs.__get(1),
					(Node) dynargs.__get(2));
		case "getModelWriter":
			return this.getModelWriter((Array) dynargs.__get(0), (Model) dynargs.__get(1),
					(Node) dynargs.__get(2));
		case "getNodeActualName":
			return this.getNodeActualName((Node) dynargs.__get(0), dynargs.__get(1));
		case "getPropReader":
			return this
					.getPropReader((Array) dynargs.__get(0), (Node) dynargs.__get(1),
							Runtime.toBool(dynargs.__get(2)), (Node) dynargs.__get(3),
							Runtime.toBool(dynargs.__get(4)), Runtime.toBool(dynargs.__get(5)));
		case "getPropWriter":
			return this.getPropWriter((Array) dynargs.__get(0), (Node) dynargs.__get(1),
					Runtime.toBool(dynargs.__get(2)), (Node) dynargs.__get(3));
		case "getSimpleReader":
			return this.getSimpleReader((Array) dynargs.__get(0), (Node) dynargs.__get(1),
					Runtime.toBool(dynargs.__get(2)), Runtime.toBool(dynargs.__get(3)));
		case "getSimpleWriter":
			return this.getSimpleWriter((Array) dynargs.__get(0), (Node) dynargs.__get(1));
		case "getVariantReader":
			return this.getVariantReader((Array) dynargs.__get(0), (Variant) dynargs.__get(1),
					Runtime.toBool(dynargs.__get(2)));
		case "getVariantWriter":
			return this.getVariantWriter((Array) dynargs.__get(0), (Variant) dynargs.__get(1));
		case "write":
			return haxe.lang.Runtime.slowCallField(this, field, dynargs);
		case "writeModel":
			return this.writeModel((Model) dynargs.__get(0));
		case "writeParentWritersOverride":
			return this.writeParentWritersOverride((Model) dynargs.__get(0), (Model) dynargs.__get(1),
					(StringBuf) dynargs.__get(2));
		case "writeVariant":
			return this.writeVariant((Variant) dynargs.__get(0));
		default:
			return super.__hx_invokeField(field, dynargs);
		}
	}
}

/*
 * Turns the model and variant declarations of an Ast into Java source files, one per declared
 * type, under a package directory taken from each type's namespace. write walks the types, builds
 * a header of package line and imports, and asks writeModel or writeVariant for the class body.
 * Those assemble the body from snippet builders for a binary DataInput/DataOutput format and, for
 * types annotated yaml, a SnakeYAML node reader. The builders recurse through the Node kinds
 * (model, variant, list) and share the naming rules of getActualName and getNodeActualName. The
 * joined text has no layout until codeFormat breaks and indents it, and the DirectoryDateMark
 * decides which namespaces are regenerated and is updated after each file.
 */
package com.tallelix.cg.writers;

import com.tallelix.cg.Ast;
import com.tallelix.cg.ListSize;
import com.tallelix.cg.Model;
import com.tallelix.cg.Node;
import com.tallelix.cg.Prop;
import com.tallelix.cg.Variant;
import com.tallelix.cg.util.DirectoryDateMark;

import haxe.lang.Closure;
import haxe.lang.EmptyObject;
import haxe.lang.HaxeException;
import haxe.lang.StringExt;
import haxe.root.Array;
import haxe.root.Lambda;
import haxe.root.List;
import haxe.root.StringBuf;
import haxe.root.Type;

import sys.FileSystem;
import sys.io.File;
import sys.io.FileOutput;

/**
 * Emits Java classes whose binary readers and writers are built in pairs: each read snippet
 * consumes the fields of the matching write snippet in the same order and width, so a change to
 * the layout on one side needs the same change on the other.
 */
public class JavaWriter extends AbstractWriter {
    /**
     * Builds a writer that places files under path; the base class is built with the empty marker
     * and the real fields are set afterwards by __hx_ctor.
     */
    public JavaWriter(String path, DirectoryDateMark dateMark, boolean useDouble) {
        super(EmptyObject.EMPTY);
        __hx_ctor(this, path, dateMark, useDouble);
    }

    /**
     * Sets the per-instance fields; it is separate from the constructor so the empty-marker
     * constructor used by __hx_createEmpty can skip it.
     */
    public static void __hx_ctor(JavaWriter self, String path, DirectoryDateMark dateMark,
            boolean useDouble) {
        // Output files get the extension fileext after a dot, so a type whose Java name is Foo is
        // written as Foo.java.
        self.fileext = "java";
        self.targetDir = path;
        self.dateMark = dateMark;
        self.useDouble = useDouble;
    }

    /**
     * When true, a float model becomes Java double (or Double when optional) in field types and
     * YAML parsing, while the binary stream still carries 4-byte floats.
     */
    public boolean useDouble;

    /**
     * Joins the non-empty parts with a dot: ("a", "b") gives "a.b", ("", "b") gives "b", and two
     * empty strings give an empty string.
     */
    public static String makeOn(String owner, String name) {
        Array<String> l = new Array<String>();
        if (!"".equals(owner)) {
            l.push(owner);
        }

        if (!"".equals(name)) {
            l.push(name);
        }

        return l.join(".");
    }

    /**
     * Collects a model's properties followed by those of each ancestor found through
     * Ast.getNodeModel on the supertype, appending into a and returning that same array; for C
     * extends B extends A the order is C's, then B's, then A's. The recursion stops when the
     * supertype yields no model.
     */
    public static Array<Prop> getFullProperties(Array<Prop> a, Model m) {
        for (final Prop prop : m.properties) {
            a.push(prop);
        }

        // m is reused for the parent model; a null result ends the chain.
        m = Ast.getNodeModel(m.type);
        if (m != null) {
            JavaWriter.getFullProperties(a, m);
        }

        return a;
    }

    // Re-indents generated code: breaks lines after ';', '{' and '}' unless inside parentheses.
    public static String codeFormat(final String input) {

        final Object tz = StringExt.charCodeAt(";", 0);
        final Object op = StringExt.charCodeAt("{", 0);
        final Object cs = StringExt.charCodeAt("}", 0);

        final Object rbo = StringExt.charCodeAt("(", 0);
        final Object rbc = StringExt.charCodeAt(")", 0);
        // rbraces counts open round brackets; while it is above zero a semicolon gets no line
        // break, which keeps a header such as for (int i = 0; i < n; i++) on one line.
        int rbraces = 0;

        final Object nl = StringExt.charCodeAt("\n", 0);
        final Object sp = StringExt.charCodeAt("\t", 0);

        final StringBuf buf = new StringBuf();
        // indent is the current depth in tabs; it rises on each '{' and falls on each '}', and a
        // negative value simply writes no tabs.
        int indent = 0;

        for (int i = 0; i < input.length(); i++) {
            final Object chr = StringExt.charCodeAt(input, i);
            // The character after the current one decides whether a ';' or '}' is followed by a
            // line break.
            final Object next = StringExt.charCodeAt(input, i + 1);
            final int code = haxe.lang.Runtime.toInt(chr);

            if (haxe.lang.Runtime.eq(code, tz)) {
                buf.addChar(haxe.lang.Runtime.toInt(chr));
                if (rbraces == 0) {
                    // A ';' directly before a '}' gets no newline because the '}' branch starts
                    // its own line; the indentation tabs are still written.
                    if (!haxe.lang.Runtime.eq(next, cs)) {
                        buf.addChar(haxe.lang.Runtime.toInt(nl));
                    }
                    for (int k = 0; k < indent; k++) {
                        buf.addChar(haxe.lang.Runtime.toInt(sp));
                    }
                }
            } else if (haxe.lang.Runtime.eq(code, nl)) {
                // Newlines already in the input, such as those after imports, are kept and the new
                // line is indented to the current depth.
                buf.addChar(haxe.lang.Runtime.toInt(chr));
                for (int k = 0; k < indent; k++) {
                    buf.addChar(haxe.lang.Runtime.toInt(sp));
                }
            } else if (haxe.lang.Runtime.eq(code, op)) {
                // Trace for "a{b;c}": '{' writes "{", a newline and one tab; ';' writes ";", a
                // newline and one tab; '}' writes a newline, drops to depth 0 and writes "}".
                buf.addChar(haxe.lang.Runtime.toInt(chr));
                buf.addChar(haxe.lang.Runtime.toInt(nl));
                indent++;
                for (int k = 0; k < indent; k++) {
                    buf.addChar(haxe.lang.Runtime.toInt(sp));
                }
            } else if (haxe.lang.Runtime.eq(code, cs)) {
                // A closing brace always starts a new line one level shallower than its contents.
                buf.addChar(haxe.lang.Runtime.toInt(nl));
                indent--;
                for (int k = 0; k < indent; k++) {
                    buf.addChar(haxe.lang.Runtime.toInt(sp));
                }
                buf.addChar(haxe.lang.Runtime.toInt(chr));
                // The break after '}' is left out when a ';' or another '}' follows, so "}}"
                // closes on consecutive lines with no blank line between and "};" stays together.
                if (!haxe.lang.Runtime.eq(next, tz) && !haxe.lang.Runtime.eq(next, cs)) {
                    buf.addChar(haxe.lang.Runtime.toInt(nl));
                    for (int k = 0; k < indent; k++) {
                        buf.addChar(haxe.lang.Runtime.toInt(sp));
                    }
                }
            } else if (haxe.lang.Runtime.eq(code, rbo)) {
                rbraces++;
                buf.addChar(haxe.lang.Runtime.toInt(chr));
            } else if (haxe.lang.Runtime.eq(code, rbc)) {
                rbraces--;
                buf.addChar(haxe.lang.Runtime.toInt(chr));
            } else {
                buf.addChar(haxe.lang.Runtime.toInt(chr));
            }
        }

        return buf.toString();
    }

    /**
     * Reflection hook that builds an instance through the empty-marker constructor, leaving every
     * field at its default.
     */
    public static Object __hx_createEmpty() {
        return new JavaWriter(EmptyObject.EMPTY);
    }

    /**
     * Reflection hook that takes the constructor arguments as an array in the order path,
     * dateMark, useDouble.
     */
    public static Object __hx_create(Array arr) {
        return new JavaWriter(haxe.lang.Runtime.toString(arr.__get(0)),
                (DirectoryDateMark) arr.__get(1), haxe.lang.Runtime.toBool(arr.__get(2)));
    }

    public JavaWriter(EmptyObject empty) {
        super(EmptyObject.EMPTY);
    }

    /**
     * Extension appended after a dot to each generated file name; set to "java" by __hx_ctor.
     */
    public String fileext;

    /**
     * Builds a Java identifier from a hyphenated name: addPrefix is put in front when it is set
     * and withPrefix is null or true, then each part of name split at '-' is passed with its index
     * to CamelCasePart and the results are joined with no separator. withPrefix false is used for
     * member names and object chains, which must not carry the type prefix.
     */
    public String getActualName(final String name, final Object withPrefix) {
        final Object prefixFlag = (withPrefix == null ? Boolean.TRUE : withPrefix);
        // The flag is held in a one-element array so the CamelCasePart instance receives it by
        // reference.
        final Array<Object> flagHolder = new Array<Object>(new Object[] { prefixFlag });

        return (this.addPrefix != null && haxe.lang.Runtime.toBool(
                flagHolder.__get(0)) ? this.addPrefix : "")
                + Lambda.mapi(StringExt.split(name, "-"), new CamelCasePart(flagHolder))
                        .join("");
    }

    /**
     * Maps a model to a Java type name: models annotated basic use a fixed table, any other model
     * uses its own name through getActualName. optionArg null counts as false; when true, numeric
     * and boolean kinds give their boxed class so an optional value can be null, for example int
     * gives Integer and int64 gives Long.
     */
    public String getModelActualName(final Model model, final Object optionArg) {
        final boolean option = (optionArg == null ? false : haxe.lang.Runtime.toBool(optionArg));

        if (Lambda.has(model.annotations, "basic", null)) {
            String result = null;

            // A basic model whose name is not in the table returns null.
            boolean unmatched = true;
            switch (model.name) {
            case "buffer":

                unmatched = false;
                result = "byte[]";

                break;
            case "string":

                unmatched = false;
                result = "String";

                break;
            case "bool":

                unmatched = false;
                result = (option ? "Boolean" : "boolean");

                break;
            case "ubyte":

                // ubyte, byte, short and ushort all become int, so the Java type does not hold the
                // smaller ranges.
                unmatched = false;
                result = (option ? "Integer" : "int");

                break;
            case "byte":

                unmatched = false;
                result = (option ? "Integer" : "int");

                break;
            case "short":

                unmatched = false;
                result = (option ? "Integer" : "int");

                break;
            case "ushort":

                unmatched = false;
                result = (option ? "Integer" : "int");

                break;
            case "int":

                unmatched = false;
                result = (option ? "Integer" : "int");

                break;
            case "int64":

                unmatched = false;
                result = (option ? "Long" : "long");

                break;
            case "float":

                unmatched = false;
                // With useDouble the float kind becomes double or Double; otherwise float or
                // Float.
                result = (option ? (this.useDouble ? "Double"
                        : "Float")
                        : this.useDouble ? "double" : "float");

                break;
            case "ilist":

                // The three list kinds all map to the raw List type.
                unmatched = false;
                result = "List";

                break;
            case "blist":

                unmatched = false;
                result = "List";

                break;
            case "slist":

                unmatched = false;
                result = "List";

            }
            if (unmatched) {
                result = null;
            }

            return result;
        } else {
            return this.getActualName(model.name, null);
        }
    }

    /**
     * Resolves the Java type for any Node by its index: 0 a model, 1 a variant, 2 a list with
     * params (size, item type), index 3 gives "void", index 4 gives "T", and any other index gives
     * null. A list's item type is always resolved as optional so primitives box: a list of int
     * gives List<Integer>, or Iterable<Integer> when immutableArg is true, which the read-only
     * getters use.
     */
    public String getNodeActualName(final Node node, final Object optionArg,
            final Object immutableArg) {
        final boolean option = (optionArg == null ? false : haxe.lang.Runtime.toBool(optionArg));
        final boolean immutable = (immutableArg == null ? false : haxe.lang.Runtime.toBool(immutableArg));
        String result = null;

        switch (node.index) {
        case 0: {
            final Model v = (Model) node.params.__get(0);
            result = this.getModelActualName(v, option);

            break;
        }
        case 1: {
            final Variant v = (Variant) node.params.__get(0);
            // A variant name follows the prefix rules of getActualName with the default flag.
            result = this.getActualName(v.name, null);

            break;
        }
        case 2: {
            final Node m = (Node) node.params.__get(1);
            result = (immutable ? "Iterable<" : "List<")
                    + this.getNodeActualName(m, true, null) + ">";

            break;
        }
        case 3:

            result = "void";

            break;
        case 4:

            result = "T";

            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Returns Java statements that read one SnakeYAML node into the target built from ochain.
     * nodeName names the node variable; with fromTuple it is a NodeTuple and its value node is
     * read. When listName is set the target is declared as a new local of the item type and then
     * added to that list. needNew decides whether non-basic targets are created or looked up;
     * without it the statements only call the read method on the existing target.
     */
    public StringBuf yaml_getSimpleReader(final String nodeName,
            final Array<String> ochain, final Node type, final String listName,
            final boolean needNew, final boolean fromTuple, final Object optionArg) {
        // An object chain such as ["this", "count"] becomes "this.count", converted without the
        // type prefix.
        final String on = this.getActualName(ochain.join("."), false);
        // typeName is compared against the basic kind names below; any other name falls to the
        // structural branch further down.
        final String typeName = Ast.getNodeTrueName(type);

        final StringBuf r = new StringBuf();
        // For a tuple from a mapping the value lives under getValueNode(); for a sequence element
        // the node itself is read.
        final String valueNode = nodeName
                + (fromTuple ? ".getValueNode()" : "");

        boolean unmatched = true;
        switch (typeName) {
        case "string":
        case "buffer":
        case "bool":
        case "ubyte":
        case "byte":
        case "short":
        case "ushort":
        case "int":
        case "int64":
        case "float":

            unmatched = false;
            // Every basic kind first rejects a non-scalar node with a MarkedErrorException
            // carrying the node's start mark.
            r.add("if (");
            r.add(valueNode);
            r.add(" instanceof ScalarNode == false) {");
            r.add("throw new MarkedErrorException(\"scalar value expected.\", "
                    + valueNode + ".getStartMark());}");

            if (listName != null) {
                r.add(this.getNodeActualName(type, null, null));
                r.add(" ");
            }

            boolean unmatchedBasic = true;
            switch (typeName) {
            case "string":

                unmatchedBasic = false;
                // A string takes the scalar text as is; the numeric and boolean cases parse it
                // with the Java parse method for the type that getModelActualName gives, e.g.
                // Long.parseLong for int64.
                r.add(on + " = ((ScalarNode) " + valueNode + ").getValue();");

                break;
            case "bool":

                unmatchedBasic = false;
                r.add(on + " = Boolean.parseBoolean(((ScalarNode) "
                        + valueNode + ").getValue());");

                break;
            case "ubyte":

                unmatchedBasic = false;
                r.add(on + " = Integer.parseInt(((ScalarNode) " + valueNode
                        + ").getValue());");

                break;
            case "byte":

                unmatchedBasic = false;
                r.add(on + " = Integer.parseInt(((ScalarNode) " + valueNode
                        + ").getValue());");

                break;
            case "short":

                unmatchedBasic = false;
                r.add(on + " = Integer.parseInt(((ScalarNode) " + valueNode
                        + ").getValue());");

                break;
            case "ushort":

                unmatchedBasic = false;
                r.add(on + " = Integer.parseInt(((ScalarNode) " + valueNode
                        + ").getValue());");

                break;
            case "int":

                unmatchedBasic = false;
                r.add(on + " = Integer.parseInt(((ScalarNode) " + valueNode
                        + ").getValue());");

                break;
            case "int64":

                unmatchedBasic = false;
                r.add(on + " = Long.parseLong(((ScalarNode) " + valueNode
                        + ").getValue());");

                break;
            case "float":

                unmatchedBasic = false;
                if (this.useDouble) {
                    r.add(on + " = Double.parseDouble(((ScalarNode) "
                            + valueNode + ").getValue());");
                } else {
                    r.add(on + " = Float.parseFloat(((ScalarNode) "
                            + valueNode + ").getValue());");
                }

                break;
            case "buffer":

                unmatchedBasic = false;
                r.add("/*implement me*/");

            }
            if (unmatchedBasic) {
                // Guards the inner table against a kind that the outer case list lets in but this
                // switch does not handle.
                throw HaxeException.wrap("Internal error");
            }

            if (listName != null) {
                r.add(listName + ".add(" + on + ");");
            }

            break;
        }
        if (unmatched) {
            // Non-basic targets are filled by calling their readXYaml method; lists, void and T
            // cannot be read here and abort generation with Internal error.
            switch (type.index) {
            case 0: {
                final Model v = (Model) type.params.__get(0);

                // In the generated code a scalar in place of a mapping is a reference by name: the
                // hash code of its text is the object id looked up in __obs.
                final String oid = "((ScalarNode) " + valueNode
                        + ").getValue().hashCode()";
                String atn = this.getActualName(typeName, null);

                // With needNew the generated code accepts a scalar reference or a mapping holding
                // the full object, and rejects any other node as mapping value expected.
                if (needNew) {
                    r.add("if (" + valueNode + " instanceof ScalarNode) {");
                    if (listName != null) {
                        r.add(this.getNodeActualName(type, null, null));
                        r.add(" ");
                        r.add(on);
                        r.add(";");
                    }

                    // A known id is reused after a cast, with a ClassCastException turned into
                    // incompatible types, and the reference is handed to __rt with the scalar text
                    // and mark; an unknown id gets a fresh instance registered under that id,
                    // which the name-hash lookup in the mapping branch later finds.
                    r.add("if (__obs.getObjectExists(" + oid + ")) {");
                    r.add("try {");
                    r.add(on);
                    r.add(" = (");
                    r.add(atn);
                    r.add(") __obs.getObject(" + oid + ");");
                    r.add("} catch (ClassCastException e) {");
                    r.add("throw new MarkedErrorException(\"incompatible types\", "
                            + valueNode + ".getStartMark());");
                    r.add("}");
                    r.add("__rt.registerReference(" + on + ", "
                            + "((ScalarNode) " + valueNode + ").getValue()"
                            + ", " + valueNode + ".getStartMark());");

                    r.add("}else {");
                    r.add(on);
                    r.add(" = new ");
                    r.add(atn);
                    r.add("();");
                    r.add("__obs.registerObject(" + oid + ", " + on
                            + ");");
                    r.add("}");

                    if (listName != null) {
                        r.add(listName + ".add(" + on + ");");
                    }

                    r.add("}");
                    r.add("else if (");
                    r.add(valueNode);
                    r.add(" instanceof MappingNode == false) {");
                    r.add("throw new MarkedErrorException(\"mapping value expected.\", "
                            + valueNode + ".getStartMark());");
                    r.add("}");
                    r.add("else {");

                    // For a model with a string name property the mapping is read once into
                    // __nameBuffer to learn the name, and the target becomes the object already
                    // registered under that name's hash, or a new one; this keeps earlier scalar
                    // references and the full definition on one instance.
                    if (v.hasPropertyUnsafe("name", "string")) {
                        r.add(atn);
                        r.add(" __nameBuffer = new ");
                        r.add(atn);
                        r.add("();");

                        r.add("__nameBuffer.read");
                        r.add(atn);
                        r.add("Yaml(");
                        if (needNew) {
                            r.add(" (MappingNode)");
                        }

                        r.add(valueNode + ", __obs, __rt);");

                        if (listName != null) {
                            r.add(this.getNodeActualName(type, null, null));
                            r.add(" ");
                        }

                        r.add(on);

                        // A readonly model exposes its name only through getName(), so the
                        // generated code calls the getter instead of reading the field.
                        if (Lambda.has(v.annotations, "readonly", null)) {
                            r.add(" = __obs.getObjectExists(__nameBuffer.getName().hashCode())"
                                    + " ? (");
                            r.add(atn);
                            r.add(") __obs.getObject(__nameBuffer.getName().hashCode())"
                                    + " : ");
                        } else {
                            r.add(" = __obs.getObjectExists(__nameBuffer.name.hashCode())"
                                    + " ? (");
                            r.add(atn);
                            r.add(") __obs.getObject(__nameBuffer.name.hashCode()) : ");
                        }
                        r.add(" new ");
                        r.add(atn);
                        r.add("();");

                    } else {
                        if (listName != null) {
                            r.add(this.getNodeActualName(type, null, null));
                            r.add(" ");
                        }
                        r.add(on);
                        r.add(" = new ");
                        r.add(atn);
                        r.add("();");
                    }
                }

                // The shared tail fills the target from the mapping; the cast to MappingNode is
                // added only with needNew, since the node then comes from a tuple or sequence as a
                // plain Node, while the needNew-false caller in this file passes the method's
                // MappingNode parameter.
                r.add(on);
                r.add(".read");
                r.add(atn);
                r.add("Yaml(");

                if (needNew) {
                    r.add(" (MappingNode)");
                }

                r.add(valueNode + ", __obs, __rt);");

                if (needNew) {
                    if (listName != null) {
                        r.add(listName + ".add(" + on + ");");
                    }

                    // After reading, a named model is registered under its name's hash so later
                    // scalar references resolve to it; the closing brace ends the mapping branch
                    // opened above.
                    if (v.hasPropertyUnsafe("name", "string")) {
                        if (Lambda.has(v.annotations, "readonly", null)) {
                            r.add("__obs.registerObject(" + on
                                    + ".getName().hashCode(), " + on
                                    + ");");
                        } else {
                            r.add("__obs.registerObject(" + on
                                    + ".name.hashCode(), " + on + ");");
                        }
                    }
                    r.add("}");
                }

                break;
            }
            // A variant always needs a mapping and is always built fresh; no reference lookup is
            // generated for variants.
            case 1: {
                final String atn = this.getActualName(typeName, null);

                r.add("if (");
                r.add(valueNode);
                r.add(" instanceof MappingNode == false) {");

                r.add("throw new MarkedErrorException(\"mapping value expected.\", "
                        + valueNode + ".getStartMark());");
                r.add("}");
                r.add("else {");
                if (listName != null) {
                    r.add(this.getNodeActualName(type, null, null));
                    r.add(" ");
                }
                r.add(on);
                r.add(" = new ");
                r.add(atn);
                r.add("();");

                r.add(on);
                r.add(".read");
                r.add(atn);
                r.add("Yaml(");

                if (needNew) {
                    r.add(" (MappingNode)");
                }

                r.add(valueNode + ", __obs, __rt);");

                if (needNew) {
                    if (listName != null) {
                        r.add(listName + ".add(" + on + ");");
                    }
                }

                r.add("}");

                break;
            }
            case 2:
            case 3:
            case 4:

                throw HaxeException.wrap("Internal error");
            default:
                break;
            }
        }

        return r;
    }

    /**
     * Returns statements that read a YAML sequence into a new ArrayList at the target, then read
     * each element through yaml_getSimpleReader into a local __item added to the list. A void item
     * type yields no statements, and T items are held as IYarrnetModel. Each element is read with
     * needNew true, so model elements may be scalar references; an element that is itself a list
     * reaches yaml_getSimpleReader's list index and aborts generation.
     */
    public StringBuf yaml_getListReader(final String nodeName,
            final Array<String> ochain, final Node itemType, final ListSize size,
            final boolean local, final boolean needNew, final boolean fromTuple) {
        final StringBuf r = new StringBuf();
        if (itemType == Node.Void) {
            return r;
        }

        final String on = this.getActualName(ochain.join("."), false);
        final String an = itemType == Node.T ? "IYarrnetModel"
                : this.getNodeActualName(itemType, true, null);

        // When the target is this the list object is the instance itself, so no new list is
        // assigned.
        if (!on.equals("this")) {
            r.add(on);
            r.add(" = new ArrayList<");
            r.add(an);
            r.add(">();");
        }

        final String valueNode = nodeName
                + (fromTuple ? ".getValueNode()" : "");

        r.add("if (");
        r.add(valueNode);
        r.add(" instanceof SequenceNode) {");

        // Appending _c gives the loop variable a name distinct from the sequence node, e.g.
        // node_c_c inside a loop over node_c.
        final String newNodeName = nodeName + "_c";
        r.add("for (Node " + newNodeName + ": ((SequenceNode) " + valueNode
                + ").getValue()) {");

        r.add(this.yaml_getSimpleReader(newNodeName, new Array<>(
                new String[] { "__item" }), itemType, on, true, false, null));

        r.add("}");
        r.add("}else {");
        r.add("throw new MarkedErrorException(\"list expected.\", "
                + valueNode + ".getStartMark());}");

        return r;
    }

    /**
     * Dispatches a property's YAML read by node kind: models and variants go to
     * yaml_getSimpleReader, lists to yaml_getListReader with their size and item type, and void or
     * T abort generation. Only the model branch forwards option.
     */
    public StringBuf yaml_getPropReader(final String nodeName,
            final Array<String> ochain, final Node type, final boolean option,
            final Node t, final boolean local, final boolean needNew,
            final boolean fromTuple) {
        final StringBuf r = new StringBuf();
        switch (type.index) {
        case 0: {
            r.add(this.yaml_getSimpleReader(nodeName, ochain, type, null,
                    needNew, fromTuple, option));

            break;
        }
        case 1: {
            r.add(this.yaml_getSimpleReader(nodeName, ochain, type, null,
                    needNew, fromTuple, null));

            break;
        }
        case 2: {
            final Node v = (Node) type.params.__get(1);
            final ListSize s = (ListSize) type.params.__get(0);

            r.add(this.yaml_getListReader(nodeName, ochain, v, s,
                    local, needNew, fromTuple));

            break;
        }
        case 3:
        case 4:

            throw HaxeException.wrap("Internal error");
        default:
            break;
        }

        return r;
    }

    /**
     * Returns statements that create a fresh variant instance in the target and fill it from
     * __stream through its readX method; when listName is set the target is a new local added to
     * that list. Variants carry no object id in the stream, so every read makes a new instance.
     */
    public StringBuf getVariantSimpleReader(Array<String> ochain, final Variant type,
            String listName) {
        final StringBuf r = new StringBuf();

        String on = this.getActualName(ochain.join("."), false);

        // Unless the target is this itself, a leading "this." is dropped from the target and list
        // names, so this.valueStorage becomes valueStorage; the generated code then refers to the
        // same field by its bare name.
        if (!on.equals("this")) {
            if (on.startsWith("this.")) {
                on = StringExt.substr(on, 5, null);
            }

            if (listName != null && listName.startsWith("this.")) {
                listName = StringExt.substr(listName, 5, null);
            }
        }

        if (listName != null) {
            r.add(this.getActualName(type.name, null));
            r.add(" ");
        }

        r.add(on);
        r.add(" = new ");
        r.add(this.getActualName(type.name, null));
        r.add("();");

        r.add(on);
        r.add(".read");
        r.add(this.getActualName(type.name, null));
        r.add("(__stream, __obs);");

        if (listName != null) {
            r.add(listName + ".add(" + on + ");");
        }

        return r;
    }

    /**
     * Returns statements that read one model value from __stream into the target. Basic kinds map
     * to one DataInput call each; other models are read with the shared-object protocol below.
     * optionArg null counts as false and only changes how a float is boxed. With listName the
     * target is declared as a local of the model's type and added to the list after reading.
     */
    public StringBuf getModelSimpleReader(Array<String> ochain, final Model type,
            String listName, final boolean needNew, final Object optionArg) {
        final boolean option = (optionArg == null ? false : haxe.lang.Runtime.toBool(optionArg));

        final StringBuf r = new StringBuf();
        String on = this.getActualName(ochain.join("."), false);
        final String typeName = type.name;

        boolean unmatched = true;
        switch (typeName) {
        case "string":
        case "buffer":
        case "bool":
        case "ubyte":
        case "byte":
        case "short":
        case "ushort":
        case "int":
        case "int64":
        case "float":

            unmatched = false;

            if (listName != null) {
                r.add(this.getModelActualName(type, null));
                r.add(" ");
            }

            boolean unmatchedBasic = true;
            switch (typeName) {
            case "string":

                unmatchedBasic = false;
                r.add(on + " = __stream.readUTF();");

                break;
            case "bool":

                unmatchedBasic = false;
                r.add(on + " = __stream.readBoolean();");

                break;
            case "ubyte":

                unmatchedBasic = false;
                r.add(on + " = __stream.readUnsignedByte();");

                break;
            case "byte":

                unmatchedBasic = false;
                r.add(on + " = __stream.readByte();");

                break;
            case "short":

                unmatchedBasic = false;
                r.add(on + " = __stream.readShort();");

                break;
            case "ushort":

                unmatchedBasic = false;
                r.add(on + " = __stream.readUnsignedShort();");

                break;
            case "int":

                unmatchedBasic = false;
                r.add(on + " = __stream.readInt();");

                break;
            case "int64":

                unmatchedBasic = false;
                r.add(on + " = __stream.readLong();");

                break;
            case "float":

                unmatchedBasic = false;
                // An optional float stored as Double needs explicit boxing because a float does
                // not autobox to Double; a plain double field takes the float by widening.
                if (this.useDouble && option) {
                    r.add(on + " = new Double(__stream.readFloat());");
                } else {
                    r.add(on + " = __stream.readFloat();");
                }

                break;
            case "buffer":

                unmatchedBasic = false;
                // A buffer is an int length followed by that many bytes, read with readFully into
                // a new array; getModelSimpleWriter writes the same layout.
                r.add(on + " = new byte[__stream.readInt()];"
                        + "__stream.readFully(" + on + ");");

            }
            if (unmatchedBasic) {
                throw HaxeException.wrap("Internal error");
            }

            if (listName != null) {
                r.add(listName + ".add(" + on + ");");
            }

            break;
        }
        if (unmatched) {
            final String atn = this.getActualName(typeName, null);

            if (!on.equals("this")) {
                if (on.startsWith("this.")) {
                    on = StringExt.substr(on, 5, null);
                }
                if (listName != null && listName.startsWith("this.")) {
                    listName = StringExt.substr(listName, 5, null);
                }
            }

            // With needNew the stream carries a boolean and an int before each object: true means
            // the id refers to an object already read, so the lookup in __obs supplies it and the
            // body is skipped; false means the body follows. The object is registered before its
            // body is read, so a reference back to it from inside its own properties resolves to
            // the same instance.
            if (needNew) {
                // The surrounding braces scope __isRef and __oid so several reads in one method do
                // not redeclare them.
                r.add("{");
                r.add("boolean __isRef = __stream.readBoolean();");
                r.add("int __oid = __stream.readInt();");

                if (listName != null) {
                    r.add(this.getActualName(type.name, null));
                    r.add(" ");
                }

                r.add(on);
                r.add(" = __obs.getObjectExists("
                        + "__oid) ? (");
                r.add(atn);
                r.add(") __obs.getObject(__oid) : new ");
                r.add(atn);
                r.add("();");
                r.add("__obs.registerObject(__oid, " + on + ");");
            }

            if (needNew) {
                r.add("if (!__isRef) {");
            }
            // Without needNew the target already exists and is filled directly, which is how a
            // model reads its supertype's part into this.
            r.add(on);
            r.add(".read");
            r.add(atn);
            r.add("(__stream, __obs);");
            if (needNew) {
                r.add("}");
            }

            if (listName != null) {
                r.add(listName + ".add(" + on + ");");
            }

            if (needNew) {
                r.add("}");
            }
        }

        return r;
    }

    /**
     * Returns statements that read a count and then that many items into a new ArrayList at the
     * target. The ListSize enum index picks the count width: 0 unsigned byte, 1 unsigned short, 2
     * int, matching getListWriter. Items are read by kind into a local that is declared by the
     * item reader and added to the list; nested lists recurse with renamed loop variables.
     */
    public StringBuf getListReader(Array<String> ochain, final Node itemType,
            final ListSize size) {
        final StringBuf r = new StringBuf();
        if (itemType == Node.Void) {
            return r;
        }

        final String on = this.getActualName(ochain.join("."), false);

        final String an = itemType == Node.T ? "IYarrnetModel"
                : this.getNodeActualName(itemType, true, null);
        // Nested lists need distinct local names: a top-level target gives __c, __i and __item;
        // its item target __item gives suffix "_" and names __c_, __i_, __item_; the next level,
        // target __item_, gives suffix "__".
        final String sfx = on.startsWith("__item") ? on.substring(6) + "_" : "";
        final String c = "__c" + sfx, i = "__i" + sfx, item = "__item" + sfx;
        if (!on.equals("this")) {
            r.add(on);
            r.add(" = new ArrayList<");
            r.add(an);
            r.add(">();");
        }

        switch (Type.enumIndex(size)) {
        case 0:

            // The count opens a block and a for loop; both are closed by the "}}" appended after
            // the item reader.
            r.add("{int " + c + " = __stream.readUnsignedByte();"
                    + " for (int " + i + " = 0; " + i + " < " + c + "; " + i + "++) {");

            break;
        case 1:

            r.add("{int " + c + " = __stream.readUnsignedShort();"
                    + " for (int " + i + " = 0; " + i + " < " + c + "; " + i + "++) {");

            break;
        case 2:

            r.add("{int " + c + " = __stream.readInt();"
                    + " for (int " + i + " = 0; " + i + " < " + c + "; " + i + "++) {");

            break;
        default:
            break;
        }

        StringBuf itemReader = null;

        switch (itemType.index) {
        case 0: {
            final Model v = (Model) itemType.params.__get(0);

            // Model items use needNew true, so each item carries the reference flag and id, and an
            // item stored twice comes back as one instance.
            itemReader = this.getModelSimpleReader(
                    new Array<>(new String[] { item }), v, on, true,
                    null);

            break;
        }
        case 1: {
            final Variant v = (Variant) itemType.params.__get(0);

            itemReader = this.getVariantSimpleReader(
                    new Array<>(new String[] { item }), v, on);

            break;
        }
        case 2: {
            final Node v = (Node) itemType.params.__get(1);
            final ListSize s = (ListSize) itemType.params.__get(0);

            // A nested list item is declared with its full list type, filled by the recursive call
            // (which assigns it a new ArrayList since its name is not this) and added to the outer
            // list.
            itemReader = new StringBuf();
            itemReader.add(this.getNodeActualName(itemType, null, null) + " ");
            itemReader.add(this.getListReader(new Array<>(
                    new String[] { item }), v, s));
            itemReader.add(on + ".add(" + item + ");");

            break;
        }
        case 3:
        case 4:

            throw HaxeException.wrap("Internal Error");
        default:
            break;
        }

        r.add(itemReader);

        r.add("}}");

        return r;
    }

    /**
     * Wraps the kind-specific reader for one property; an optional property is preceded by a
     * presence flag, read with readBoolean so the byte 1 or 0 written by getPropWriter maps to
     * true or false, and the field is left untouched when the flag is false.
     */
    public StringBuf getPropReader(final Array<String> ochain, final Node type,
            final boolean option, final Node t, final boolean local,
            final boolean needNew) {
        final StringBuf r = new StringBuf();

        if (option) {
            r.add("if (__stream.readBoolean()) {");
        }

        StringBuf reader = null;

        switch (type.index) {
        case 0: {
            final Model v = (Model) type.params.__get(0);

            reader = this.getModelSimpleReader(ochain, v, null, needNew,
                    option);

            break;
        }
        case 1: {
            final Variant v = (Variant) type.params.__get(0);

            reader = this.getVariantSimpleReader(ochain, v, null);

            break;
        }
        case 2: {
            final Node v = (Node) type.params.__get(1);
            final ListSize s = (ListSize) type.params.__get(0);

            reader = this.getListReader(ochain, v, s);

            break;
        }
        case 3:
        case 4:

            throw HaxeException.wrap("Internal error");
        default:
            break;
        }

        r.add(reader);

        if (option) {
            r.add("}");
        }

        return r;
    }

    /**
     * Writes a variant by calling its writeX method on the target; no id or flag is added,
     * matching getVariantSimpleReader.
     */
    public StringBuf getVariantSimpleWriter(final Array<String> ochain,
            final Variant type) {
        final StringBuf r = new StringBuf();

        final String on = this.getActualName(ochain.join("."), false);

        r.add(on);
        r.add(".write");
        r.add(this.getActualName(type.name, null));

        r.add("(__stream, __obs);");

        return r;
    }

    /**
     * Returns statements that write one model value to __stream, the mirror of
     * getModelSimpleReader. Basic kinds use one DataOutput call; unsigned kinds share the signed
     * writers, which keep the low bits, e.g. ushort 65535 goes out as the two bytes that
     * readUnsignedShort returns as 65535. Other models use the id protocol unless the target is
     * this.
     */
    public StringBuf getModelSimpleWriter(final Array<String> ochain,
            final Model type, final boolean option) {
        final StringBuf r = new StringBuf();
        final String on = this.getActualName(ochain.join("."), false);

        boolean unmatched = true;
        switch (type.name) {
        case "string":

            unmatched = false;
            r.add("__stream.writeUTF(" + on + ");");

            break;
        case "bool":

            unmatched = false;
            r.add("__stream.writeBoolean(" + on + ");");

            break;
        case "ubyte":

            unmatched = false;
            r.add("__stream.writeByte(" + on + ");");

            break;
        case "byte":

            unmatched = false;
            r.add("__stream.writeByte(" + on + ");");

            break;
        case "short":

            unmatched = false;
            r.add("__stream.writeShort(" + on + ");");

            break;
        case "ushort":

            unmatched = false;
            r.add("__stream.writeShort(" + on + ");");

            break;
        case "int":

            unmatched = false;
            r.add("__stream.writeInt(" + on + ");");

            break;
        case "int64":

            unmatched = false;
            r.add("__stream.writeLong(" + on + ");");

            break;
        case "float":

            unmatched = false;
            // With useDouble the value is narrowed to a 4-byte float: floatValue() on an optional
            // Double, a cast on a primitive double.
            if (this.useDouble) {
                r.add("__stream.writeFloat(");
                if (option) {
                    r.add(on);
                    r.add(".floatValue()");
                } else {
                    r.add("(float) ");
                    r.add(on);
                }
                r.add(");");
            } else {
                r.add("__stream.writeFloat(");
                r.add(on);
                r.add(");");
            }

            break;
        case "buffer":

            unmatched = false;
            r.add("__stream.writeInt(" + on + ".length);");
            r.add("__stream.write(" + on + ");");

        }
        if (unmatched) {
            // The generated code first asks __obs for an existing id; if found it writes true and
            // the id and nothing else. Otherwise the catch branch picks an id, the name's hash for
            // a model with a string name or a generated one, writes false and the id, registers
            // the object and writes its body; the final "}}" closes that catch and the outer
            // block, so the body is written once per object.
            if (!on.equals("this")) {
                r.add("{int __oid;");
                r.add("try {__oid = __obs.getObjectId(" + on
                        + "); __stream.writeBoolean(true);"
                        + "__stream.writeInt(__oid);}");
                r.add("catch (ObjectStorage.ObjectNotRegistred e) {");

                if (type.hasPropertyUnsafe("name", "string")) {
                    if (Lambda.has(type.annotations, "readonly", null)) {
                        r.add("__oid = " + on + ".getName().hashCode();");
                    } else {
                        r.add("__oid = " + on + ".name.hashCode();");
                    }
                } else {
                    r.add("__oid = __obs.generateId();");
                }
                r.add("__stream.writeBoolean(false);__stream.writeInt(__oid);");
            }

            if (!on.equals("this")) {
                r.add("__obs.registerObject(__oid, " + on + ");");
            }

            // For a target of this the body is written directly, which is how a model writes its
            // supertype's part.
            r.add(on + ".write" + this.getActualName(type.name, null)
                    + "(__stream, __obs);");

            if (!on.equals("this")) {
                r.add("}}");
            }
        }

        return r;
    }

    /**
     * Returns statements that write the list size with the width chosen by size and then each item
     * in a for-each loop. A void item type yields nothing. The loop variable uses the item type's
     * unboxed name, such as int over a List<Integer>, which Java unboxes per element.
     */
    public StringBuf getListWriter(final Array<String> ochain, final Node itemType,
            final ListSize size) {
        final StringBuf r = new StringBuf();
        if (itemType == Node.Void) {
            return r;
        }

        final String on = this.getActualName(ochain.join("."), false);

        final String an = (itemType == Node.T ? "IYarrnetModel"
                : this.getNodeActualName(itemType, null, null));
        // Nested loops get distinct names: "this.items" loops over __item, whose items loop over
        // __item_, then __item__, the same names getListReader uses.
        final String item = on.startsWith("__item") ? on + "_" : "__item";

        switch (Type.enumIndex(size)) {
        case 0:

            // The count width must match what getListReader reads for the same ListSize index.
            r.add("__stream.writeByte(" + on + ".size());");

            break;
        case 1:

            r.add("__stream.writeShort(" + on + ".size());");

            break;
        case 2:

            r.add("__stream.writeInt(" + on + ".size());");

            break;
        default:
            break;
        }

        r.add("for (");
        r.add(an);
        r.add(" " + item + ": ");
        r.add(on);
        r.add(") {");

        StringBuf itemWriter = null;
        switch (itemType.index) {
        case 0: {
            final Model v = (Model) itemType.params.__get(0);

            // Model items are written with option false, so under useDouble a float item is
            // narrowed with a cast.
            itemWriter = this.getModelSimpleWriter(
                    new Array<>(new String[] { item }), v, false);

            break;
        }
        case 1: {
            final Variant v = (Variant) itemType.params.__get(0);

            itemWriter = this.getVariantSimpleWriter(
                    new Array<>(new String[] { item }), v);

            break;
        }
        case 2: {
            final Node t = (Node) itemType.params.__get(1);
            final ListSize s = (ListSize) itemType.params.__get(0);

            itemWriter = this.getListWriter(new Array<>(
                    new String[] { item }), t, s);

            break;
        }
        case 3:
        case 4:

            throw HaxeException.wrap("Internal error");
        default:
            break;
        }

        r.add(itemWriter);

        r.add("}");

        return r;
    }

    /**
     * Writes one property: an optional property writes byte 1 and then its value when non-null,
     * and only byte 0 when null; the value itself goes through the writer for its kind.
     */
    public StringBuf getPropWriter(final Array<String> ochain, final Node type,
            final boolean option, final Node t) {
        final StringBuf r = new StringBuf();

        final String on = this.getActualName(ochain.join("."), false);

        if (option) {
            r.add("if (" + on + " != null) {");
            r.add("__stream.writeByte(1);");
        }

        switch (type.index) {
        case 0: {
            final Model v = (Model) type.params.__get(0);

            r.add(this.getModelSimpleWriter(ochain, v, option));

            break;
        }
        case 1: {
            final Variant v = (Variant) type.params.__get(0);

            r.add(this.getVariantSimpleWriter(ochain, v));

            break;
        }
        case 2: {
            final Node v = (Node) type.params.__get(1);
            final ListSize s = (ListSize) type.params.__get(0);

            r.add(this.getListWriter(ochain, v, s));

            break;
        }
        case 3:
        case 4:

            throw HaxeException.wrap("Internal error");
        default:
            break;
        }

        if (option) {
            r.add("}else __stream.writeByte(0);");
        }

        return r;
    }

    /**
     * Returns statements that read a variant from a YAML mapping whose key names the active case,
     * such as a single entry value: 5. The key is matched by an if-else chain over the properties;
     * the value is read into that case's Storage field, __variance is set to the property's
     * position and the loop breaks, so only the first entry counts. An unknown key throws with the
     * key's mark.
     */
    public StringBuf yaml_getVariantReader(String nodeName, Array<String> ochain,
            Variant model, final Node t) {
        final StringBuf r = new StringBuf();
        final String yprop = nodeName + "Prop";
        final String newNodeName = nodeName + "_c";

        // The mapping's start mark is kept in _thisMark for getThisMark().
        r.add("_thisMark = " + nodeName + ".getStartMark();");
        r.add("for (NodeTuple " + newNodeName + ": " + nodeName
                + ".getValue()) {");

        r.add("String " + yprop + " = ((ScalarNode) " + newNodeName
                + ".getKeyNode()).getValue();");

        boolean firstProp = true;
        // index counts every property, so it equals the position used by getVariantWriter,
        // getVariantReader, match and the of_ factories.
        int index = 0;
        for (final Prop prop : model.properties) {
            final Array<String> oc = ochain.copy();
            oc.push(prop.name + "Storage");

            if (!firstProp) {
                r.add("else ");
            } else {
                firstProp = false;
            }

            r.add("if (" + yprop + ".equals(\"" + prop.name + "\")) {");

            r.add(this.yaml_getPropReader(newNodeName, oc, prop.type,
                    prop.option, t, false, true, true));
            r.add("__variance = " + index + ";break;");

            r.add("}");
            index++;
        }
        r.add("else throw new MarkedErrorException(" + yprop
                + " + \" is undefined for this model.\", " + newNodeName
                + ".getKeyNode().getStartMark());");
        r.add("}");

        return r;
    }

    /**
     * Returns statements that read the case index as one byte and then, in a switch, the payload
     * of that case into its Storage field; void properties have no payload and no case label, and
     * when every property is void only the index is read.
     */
    public StringBuf getVariantReader(Array<String> ochain, Variant variant,
            final Node t) {
        final StringBuf r = new StringBuf();
        r.add("__variance = __stream.readByte();");

        boolean unvoid = false;
        for (final Prop prop : variant.properties) {
            if (prop.type != Node.Void) {
                unvoid = true;
                break;
            }
        }

        if (unvoid) {
            r.add("switch (__variance) {");
            int index = 0;
            for (final Prop prop : variant.properties) {
                if (prop.type != Node.Void) {
                    final Array<String> oc = ochain.copy();

                    oc.push(prop.name + "Storage");

                    r.add("case ");
                    r.add(index);
                    r.add(":\n");

                    r.add(this.getPropReader(oc, prop.type, prop.option, Node.Void,
                            false, true));

                    r.add("\tbreak;");
                }
                // index advances for void properties too, so case labels keep the property
                // positions: properties a (void) and b (int) give only case 1.
                index++;
            }
            r.add("}");
        }

        return r;
    }

    /**
     * Mirror of getVariantReader: writes __variance as one byte, then the active case's payload
     * through getPropWriter, with the same case labels.
     */
    public StringBuf getVariantWriter(Array<String> ochain, Variant variant,
            final Node t) {
        final StringBuf r = new StringBuf();
        r.add("__stream.writeByte(__variance);");

        boolean unvoid = false;
        for (final Prop prop : variant.properties) {
            if (prop.type != Node.Void) {
                unvoid = true;
                break;
            }
        }

        if (unvoid) {
            r.add("switch (__variance) {");
            int index = 0;
            for (final Prop prop : variant.properties) {
                if (prop.type != Node.Void) {
                    final Array<String> oc = ochain.copy();
                    oc.push(prop.name + "Storage");

                    r.add("case ");
                    r.add(index);
                    r.add(":\n");

                    r.add(this.getPropWriter(oc, prop.type, prop.option, null));

                    r.add("\tbreak;");
                }
                index++;
            }
            r.add("}");
        }

        return r;
    }

    /**
     * Emits two nested interfaces with one method per property, named after it: Matcher returns
     * void and TypedMatcher<T> returns T; a property with a non-void type passes its value, boxed
     * when the property is optional.
     */
    public StringBuf writeVariantMatcher(final Variant variant) {
        final StringBuf r = new StringBuf();
        r.add("public interface ");
        r.add("Matcher {");
        for (final Prop prop : variant.properties) {
            r.add("void ");
            r.add(this.getActualName(prop.name, false));
            r.add("(");
            if (prop.type != Node.Void) {
                r.add(this.getNodeActualName(prop.type, prop.option, null));
                r.add(" value");
            }

            r.add(");");
        }
        r.add("}");

        r.add("public interface ");
        r.add("TypedMatcher<T> {");
        for (final Prop prop : variant.properties) {
            r.add("T ");
            r.add(this.getActualName(prop.name, false));
            r.add("(");
            if (prop.type != Node.Void) {
                r.add(this.getNodeActualName(prop.type, prop.option, null));
                r.add(" value");
            }

            r.add(");");
        }
        r.add("}");

        return r;
    }

    /**
     * Builds the whole class text for a variant. The active case is kept in __variance as a
     * position in variant.properties, and each non-void case's value in a field named after the
     * property plus Storage. Untyped variants also get binary read and write entry points and,
     * when annotated yaml, readYaml; every variant gets match for both matcher interfaces, is_
     * tests, static of_ factories and, unless readonly, set_ methods that switch the case.
     */
    public String writeVariant(final Variant variant) {
        // Prints a progress line per generated variant to standard output.
        System.out.println(" j " + this.getActualName(variant.name, null));

        final StringBuf r = new StringBuf();

        boolean implementYaml = Lambda.has(variant.annotations, "yaml",
                null);
        // Typed variants get no imports and no serialization methods.
        if (!variant.typed) {
            if (implementYaml) {
                r.add("import org.yaml.snakeyaml.nodes.*;");
                r.add("import org.yaml.snakeyaml.error.Mark;");

                r.add("import com.tallelix.cg.yaml.*;\n");
            }

            r.add("import com.tallelix.cg.ObjectStorage;");
            r.add("import java.io.DataInput;");
            r.add("import java.io.DataOutput;");
            r.add("import java.io.IOException;\n");
        }

        // addYarrnetInterface is inherited state set outside this class.
        if (!variant.typed && addYarrnetInterface) {
            r.add("import com.tallelix.net.IYarrnetModel;\n");
        }

        r.add("@SuppressWarnings(\"unused\")\n");

        r.add("public final class " + this.getActualName(variant.name, null));
        if (variant.typed) {
            r.add("<T>");
        }

        if (addYarrnetInterface) {
            r.add(" implements IYarrnetModel ");
        }
        r.add(" {");

        if (implementYaml) {
            r.add("private Mark _thisMark;"
                    + "public Mark getThisMark() {return _thisMark;}");
        }

        r.add(this.writeVariantMatcher(variant));

        for (final Prop prop : variant.properties) {
            if (prop.type != Node.Void) {
                r.add("private ");
                r.add(this.getNodeActualName(prop.type, prop.option, null));
                r.add(" ");

                r.add(this.getActualName(prop.name, false));
                r.add("Storage;");
            }
        }

        // __variance holds the active case's position; a fresh instance keeps 0, the first
        // property.
        r.add("private int __variance;");

        if (!variant.typed) {
            // The public entry points chain down to writeX: write(stream) starts with a fresh
            // ObjectStorage, so object ids are scoped to one top-level call; the read methods
            // below are built the same way.
            r.add("public void write(DataOutput __stream) throws IOException {");
            r.add("write(__stream, new ObjectStorage());}");

            r.add("public void write(DataOutput __stream,"
                    + " ObjectStorage __obs) throws IOException {");
            r.add("write");
            r.add(this.getActualName(variant.name, null));
            r.add("(__stream, __obs);}");

            r.add("public void write");
            r.add(this.getActualName(variant.name, null));
            r.add("(DataOutput __stream,"
                    + " ObjectStorage __obs) throws IOException {");
            r.add(this.getVariantWriter(new Array<>(new String[] {}),
                    variant, null));
            r.add("}");

            r.add("public void read(DataInput __stream) throws IOException {");

            r.add("ObjectStorage __obs = new ObjectStorage();");
            r.add("read(__stream, __obs);");

            r.add("}");
            r.add("public void read(DataInput __stream, ObjectStorage __obs)"
                    + " throws IOException {");
            r.add("read");
            r.add(this.getActualName(variant.name, null));
            r.add("(__stream, __obs);}");

            r.add("public void read");
            r.add(this.getActualName(variant.name, null));
            r.add("(DataInput __stream, ObjectStorage __obs)"
                    + " throws IOException {");
            r.add(this.getVariantReader(new Array<>(new String[] {}),
                    variant, null));
            r.add("}");

            if (implementYaml) {
                r.add("public void readYaml("
                        + "MappingNode node, ObjectStorage __obs,"
                        + " YamlReferenceTable __rt)"
                        + " throws MarkedErrorException {");
                r.add("read");
                r.add(this.getActualName(variant.name, null));
                r.add("Yaml(node, __obs, __rt);}");

                r.add("public void read");
                r.add(this.getActualName(variant.name, null));
                r.add("Yaml(MappingNode node, ObjectStorage __obs,"
                        + " YamlReferenceTable __rt)"
                        + " throws MarkedErrorException {");
                r.add(this.yaml_getVariantReader("node",
                        new Array<>(new String[] {}), variant, null));
                r.add("}");
            }

        }

        //// match
        r.add("public void match(");
        // The generated match calls the matcher method at the position in __variance, passing the
        // Storage field when the case carries a value; a __variance outside the positions calls
        // nothing.
        r.add("Matcher matcher) {");
        r.add("switch (__variance) {");

        int matchIndex = 0;
        for (final Prop prop : variant.properties) {
            final String apn = this.getActualName(prop.name, false);

            r.add("case ");
            r.add(matchIndex);

            r.add(":\nmatcher.");
            r.add(apn);
            r.add(prop.type != Node.Void ? "(" + apn + "Storage);"
                    : "();");

            r.add("\tbreak;");

            matchIndex++;
        }

        r.add("}");
        r.add("}");
        //// match end

        //// typed match
        r.add("public <T> T match(");
        r.add("TypedMatcher<T> matcher) {");
        r.add("switch (__variance) {");

        int typedIndex = 0;
        for (final Prop prop : variant.properties) {
            final String apn = this.getActualName(prop.name, false);

            r.add("case ");
            r.add(typedIndex);

            // Each case returns directly, so no break is emitted; the trailing return null covers
            // a __variance matching no case.
            r.add(": return matcher.");
            r.add(apn);
            r.add(prop.type != Node.Void ? "(" + apn + "Storage);"
                    : "();");

            typedIndex++;
        }

        r.add("}");
        r.add("return null;");
        r.add("}");
        //// typed match end

        final boolean readonly = Lambda.has(variant.annotations, "readonly",
                null);
        // typedIndex is reset so setters, is_ tests and factories use the same positions as match.
        typedIndex = 0;
        for (final Prop prop : variant.properties) {
            final String apn = this.getActualName(prop.name, false);

            // A readonly variant gets no setters, so its case is fixed once built through of_ or
            // read from a stream.
            if (!readonly) {
                r.add("public void set_");
                r.add(apn);
                r.add("(");

                if (prop.type != Node.Void) {
                    r.add(this.getNodeActualName(prop.type, prop.option, null));
                    r.add(" value");
                }

                r.add(") {");
                r.add("__variance = ");
                r.add(typedIndex);
                r.add(";");

                if (prop.type != Node.Void) {
                    r.add(apn);
                    r.add("Storage = value;");
                }
                r.add("}");
            }

            r.add("public boolean is_");
            r.add(apn);
            r.add("() {");
            r.add("return (__variance == ");
            r.add(typedIndex);
            r.add(");");
            r.add("}");

            // of_ builds a new instance with __variance at the property's position and, for a
            // non-void case, stores the value; the factory for the second property sets __variance
            // to 1.
            r.add("public static ");
            r.add(this.getActualName(variant.name, null));
            r.add(" of_");
            r.add(apn);
            r.add("(");

            if (prop.type != Node.Void) {
                r.add(this.getNodeActualName(prop.type, prop.option, null));
                r.add(" value");
            }

            r.add(") {");
            r.add(this.getActualName(variant.name, null));
            r.add(" __v = new ");
            r.add(this.getActualName(variant.name, null));
            r.add("();");

            r.add("__v.__variance = ");
            r.add(typedIndex);
            r.add(";");

            if (prop.type != Node.Void) {
                r.add("__v.");
                r.add(apn);
                r.add("Storage = value;");
            }

            r.add("return __v;}");
            typedIndex++;
        }

        r.add("}");

        return r.toString();
    }

    /**
     * Returns the body of readXYaml for a model: the supertype's part is read into this first,
     * then each mapping entry whose key names a property is read into that property, and finally
     * every non-optional property missing from the mapping raises an error. Keys matching no
     * property pass without error. A yaml model that extends a list is rejected at generation
     * time.
     */
    public StringBuf yaml_getModelReader(String nodeName, Array<String> ochain,
            final Model model, final Node t) {
        final StringBuf r = new StringBuf();
        final boolean isListChild = Ast.getNodeIsList(model.type);

        final String yprop = nodeName + "Prop";
        final String newNodeName = nodeName + "_c";

        // Only a root model records its own mark here; a derived model's mark is set by the read
        // of its supertype's part.
        if (model.type == Node.Void) {
            r.add("_thisMark = " + nodeName + ".getStartMark();");
        }

        if (model.type != Node.Void) {
            // An empty chain is replaced by ["this"] so the supertype read targets the instance
            // itself; the property chains built below then start with this too.
            if (ochain == null || ochain.length < 1) {
                ochain = new Array<>(new String[] { "this" });
            }

            if (isListChild) {
                throw HaxeException
                        .wrap("Declarations annotated as \"yaml\" are"
                                + " not able to extend list");
            } else {
                r.add(this.yaml_getPropReader(nodeName, ochain, model.type,
                        false, Node.Void, false, false, false));
            }
        }

        if (Lambda.count(model.properties, null) > 0) {
            // _initialized records every key seen, including unknown ones, for the
            // required-property check after the loop.
            r.add("List<String> _initialized = new ArrayList<String>();");
            r.add("for (NodeTuple " + newNodeName + ": " + nodeName
                    + ".getValue()) {");

            r.add("String " + yprop + " = ((ScalarNode) " + newNodeName
                    + ".getKeyNode()).getValue();");

            r.add("_initialized.add(" + yprop + ");");

            boolean firstProp = true;
            final String ochainJoined = ochain.join(".");

            for (final Prop prop : model.properties) {
                final Array<String> oc = ochain.copy();
                oc.push(prop.name);

                if (!firstProp) {
                    r.add("else ");
                } else {
                    firstProp = false;
                }

                r.add("if (" + yprop + ".equals(\"" + prop.name + "\")) {");

                // The property's mark field is qualified with the chain when there is one, e.g.
                // this._countMark in a derived model and _countMark in a root one, for a property
                // whose Java name is count.
                if (!"".equals(ochainJoined)) {
                    r.add(ochainJoined + ".");
                }

                r.add("_" + this.getActualName(prop.name, false)
                        + "Mark = " + nodeName + ".getStartMark();");

                // needNew and fromTuple are true because each value comes from a NodeTuple and may
                // be a scalar reference or a fresh mapping.
                r.add(this.yaml_getPropReader(newNodeName, oc, prop.type,
                        prop.option, t, false, true, true));
                r.add("}");
            }
            r.add("}");
        }

        // The check is emitted per required property; optional properties may be absent and keep
        // their default.
        for (final Prop prop : model.properties) {
            if (!prop.option) {
                r.add("if (_initialized.indexOf(\""
                        + prop.name + "\") < 0) {");

                r.add("throw new MarkedErrorException(\""
                        + prop.name + " doesn't initialized.\","
                        + " " + nodeName + ".getStartMark());");

                r.add("}");

            }
        }

        return r;
    }

    /**
     * Returns the body of the binary readX method: the supertype's part first, read into this
     * without the id protocol, then each own property in declaration order with needNew true.
     * getModelWriter emits the same order, so for a model with properties a and b extending a
     * parent with x the stream holds x, then a, then b.
     */
    public StringBuf getModelReader(Array<String> ochain, final Model model,
            final Node t) {
        final StringBuf r = new StringBuf();
        if (model.type != Node.Void) {
            if (ochain == null || ochain.length < 1) {
                ochain = new Array<>(new String[] { "this" });
            }

            r.add(this.getPropReader(ochain, model.type, false, Node.Void,
                    false, false));
        }

        for (final Prop prop : model.properties) {
            final Array<String> oc = ochain.copy();
            oc.push(prop.name);

            r.add(this.getPropReader(oc, prop.type, prop.option, t, false, true));
        }

        return r;
    }

    /**
     * Mirror of getModelReader in field order and flags; the supertype's part is written through
     * getPropWriter on this, which skips the id handling.
     */
    public StringBuf getModelWriter(Array<String> ochain, final Model model,
            final Node t) {
        final StringBuf r = new StringBuf();
        if (model.type != Node.Void) {
            if (ochain == null || ochain.length < 1) {
                ochain = new Array<>(new String[] { "this" });
            }

            r.add(this.getPropWriter(ochain, model.type, false, null));
        }

        for (final Prop prop : model.properties) {
            final Array<String> oc = ochain.copy();
            oc.push(prop.name);

            r.add(this.getPropWriter(oc, prop.type, prop.option, t));
        }

        return r;
    }

    /**
     * Builds the class text for a model: imports, class header with its supertype, a no-argument
     * constructor and one taking every property including inherited ones, fields (public, or
     * protected with getters when readonly), YAML marks when annotated yaml, and for untyped
     * models the binary and YAML read and write methods. Prints a progress line per model.
     */
    public String writeModel(final Model model) {
        System.out.println(" j " + this.getActualName(model.name, null));

        final StringBuf r = new StringBuf();

        boolean implementYaml = Lambda.has(model.annotations, "yaml",
                null);
        boolean readonly = Lambda.has(model.annotations, "readonly",
                null);

        if (implementYaml) {
            // Mark is needed when the class declares _thisMark (no supertype) or a mark field for
            // any own property.
            if (model.type == Node.Void
                    || Lambda.count(model.properties, null) > 0) {
                r.add("import org.yaml.snakeyaml.error.Mark;");
            }
        }

        if (!model.typed) {
            if (implementYaml) {
                r.add("import org.yaml.snakeyaml.nodes.*;");
                r.add("import com.tallelix.cg.yaml.*;\n");
            }

            r.add("import com.tallelix.cg.ObjectStorage;");
            r.add("import java.io.DataInput;");
            r.add("import java.io.DataOutput;");
            r.add("import java.io.IOException;\n");
        }

        if ((model.type == Node.Void || !model.typed)
                && addYarrnetInterface) {
            r.add("import com.tallelix.net.IYarrnetModel;\n");
        }

        final boolean isListChild = Ast.getNodeIsList(model.type);

        // A model whose supertype is a list becomes a list itself; the serial suppression covers
        // the serialVersionUID warning raised by a subclass of the Serializable ArrayList.
        if (isListChild) {
            r.add("@SuppressWarnings({\"serial\", \"unused\"})\n");
        } else {
            r.add("@SuppressWarnings(\"unused\")\n");
        }

        r.add("public class " + this.getActualName(model.name, null));
        if (isListChild) {
            // "Array" is prefixed to the list's own type name, so a list of int gives extends
            // ArrayList<Integer> implements List<Integer>.
            r.add(" extends Array");
            r.add(this.getNodeActualName(model.type, null, null));
            r.add(" implements ");
            r.add(this.getNodeActualName(model.type, null, null));

            if (addYarrnetInterface) {
                r.add(", IYarrnetModel");
            }

        } else {
            if (model.type != Node.Void) {
                r.add(" extends ");
                r.add(this.getNodeActualName(model.type, null, null));

                if (addYarrnetInterface) {
                    r.add(" implements IYarrnetModel");
                }
            }
        }

        r.add("{");

        // The no-argument constructor is what the generated readers call with new before filling
        // the instance.
        r.add("public " + this.getActualName(model.name, null) + "() {}");

        // The all-arguments constructor lists properties in the order of getFullProperties and
        // assigns each to the field of the same name.
        final Array<Prop> fullprops = model
                .getFullProperties(null);
        if (fullprops.length > 0) {
            r.add("public " + this.getActualName(model.name, null) + "(");

            // i runs one ahead of k so a comma follows every parameter but the last: with three
            // properties commas follow the first two.
            int i = 1;
            for (int k = 0; k < fullprops.length; k++) {
                final Prop prop = fullprops.__get(k);
                final String propname = this.getActualName(prop.name,
                        false);

                r.add(this.getNodeActualName(prop.type, prop.option, null));

                r.add(" ");
                r.add(propname);
                if (i < fullprops.length) {
                    r.add(",");
                }
                i++;
            }
            r.add(") {");

            for (int k = 0; k < fullprops.length; k++) {
                final Prop prop = fullprops.__get(k);
                final String propname = this.getActualName(prop.name,
                        false);

                r.add("this.");
                r.add(propname);
                r.add(" = ");
                r.add(propname);
                r.add(";");
            }
            r.add("}");

        }

        for (final Prop prop : model.properties) {
            final String propname = this.getActualName(prop.name, false);

            if (!readonly) {
                r.add("public ");
                r.add(this.getNodeActualName(prop.type, prop.option, null));
                r.add(" ");
                r.add(propname);
                r.add(";");
            } else {
                r.add("protected ");
                r.add(this.getNodeActualName(prop.type, prop.option, null));
                r.add(" ");
                r.add(propname);
                r.add(";");

                r.add("public ");
                r.add(this.getNodeActualName(prop.type, prop.option, true));
                r.add(" get");
                // The getter name capitalizes only the first letter: count gives getCount.
                r.add(StringExt.substr(propname, 0, 1)
                        .toUpperCase()
                        + StringExt.substr(propname, 1, null));
                r.add("() { return " + propname + ";};");
            }

            if (implementYaml) {
                // Each property of a yaml model gets a Mark field set by readXYaml and a getter,
                // e.g. getCountMark for count.
                r.add("private Mark _" + propname + "Mark;");
                r.add("public Mark get"
                        + StringExt.substr(propname, 0, 1)
                                .toUpperCase()
                        + StringExt.substr(propname, 1, null) + "Mark()"
                        + " {return _" + propname + "Mark;}");
            }
        }

        if (implementYaml && model.type == Node.Void) {
            r.add("private Mark _thisMark;"
                    + "public Mark getThisMark() {return _thisMark;}");
        }

        if (!model.typed) {
            r.add("public void write(final DataOutput __stream) throws IOException {");
            r.add("write(__stream, new ObjectStorage());}");

            // A model with an untyped supertype redeclares the parent's write(stream, obs) here
            // and read(stream) below with the same signatures, hence @Override; the parent's
            // writeX and readX keep their own names.
            if (model.type != Node.Void && !Ast.getNodeTyped(model.type)) {
                r.add("@Override\n");
            }
            r.add("public void write(final DataOutput __stream,"
                    + " ObjectStorage __obs) throws IOException {");
            r.add("write" + this.getActualName(model.name, null)
                    + "(__stream, __obs);}");

            r.add("public void write" + this.getActualName(model.name, null)
                    + "(final DataOutput __stream,"
                    + " ObjectStorage __obs) throws IOException {");
            r.add(this.getModelWriter(new Array<>(new String[] {}), model,
                    null));

            r.add("}");

            if (model.type != Node.Void && !Ast.getNodeTyped(model.type)) {
                r.add("@Override\n");
            }

            r.add("public void read(final DataInput __stream) throws IOException {");

            r.add("ObjectStorage __obs = new ObjectStorage();");
            r.add("read(__stream, __obs);");

            r.add("}");

            r.add("public void read(final DataInput __stream, ObjectStorage __obs)"
                    + " throws IOException {");

            r.add("read");
            r.add(this.getActualName(model.name, null));
            r.add("(__stream, __obs);}");

            r.add("public void read");
            r.add(this.getActualName(model.name, null));
            r.add("(final DataInput __stream, ObjectStorage __obs)"
                    + " throws IOException {");
            r.add(this.getModelReader(new Array<>(new String[] {}), model, null));
            // Marks the instance as fully read in __obs after all its properties, including the
            // supertype's part.
            r.add("__obs.setObjectInitialized(this);");
            r.add("}");

            if (implementYaml) {
                r.add("public void readYaml(MappingNode node,"
                        + " ObjectStorage __obs, YamlReferenceTable __rt)"
                        + " throws MarkedErrorException {");

                r.add("read");
                r.add(this.getActualName(model.name, null));
                r.add("Yaml(node, __obs, __rt);}");

                r.add("public void read");
                r.add(this.getActualName(model.name, null));
                r.add("Yaml(MappingNode node, ObjectStorage __obs,"
                        + " YamlReferenceTable __rt)"
                        + " throws MarkedErrorException {");
                r.add(this.yaml_getModelReader("node",
                        new Array<>(new String[] {}), model, null));

                // The YAML path marks only models with a string name property as initialized.
                if (model.hasPropertyUnsafe("name", "string")) {
                    r.add("__obs.setObjectInitialized(this);");
                }
                r.add("}");
            }
        }

        r.add("}");

        return r.toString();
    }

    /**
     * Adds java.util imports by substring search in the class body: any text containing List gets
     * the List import, and ArrayList adds both since it also contains List. A name that merely
     * contains these letters triggers them as well.
     */
    public StringBuf addListImports(final String body) {
        final StringBuf r = new StringBuf();

        if (StringExt.indexOf(body, "List", null) > -1) {
            r.add("import java.util.List;");
        }

        if (StringExt.indexOf(body, "ArrayList", null) > -1) {
            r.add("import java.util.ArrayList;");
        }

        return r;
    }

    /**
     * Generates one file per type in the Ast. Typed types, types annotated native or basic, and
     * namespaces for which the date mark reports no generation needed are skipped. Each file gets
     * a package line, imports for the namespaces its supertype or contained types use, java.util
     * imports as needed, and the class body, all passed through codeFormat before writing. A node
     * that is neither model nor variant aborts with Internal Error.
     */
    @Override
    public void write(final Ast ast, final boolean addWarnings,
            final boolean addYarrnetInterface, final String addPrefix) {
        // The base class receives the arguments first; generation below reads the inherited
        // addPrefix and addYarrnetInterface fields.
        super.write(ast, addWarnings, addYarrnetInterface, addPrefix);

        if (!FileSystem.exists(this.targetDir)) {
            FileSystem.createDirectory(this.targetDir);
        }

        for (final Node node : ast.types) {
            final boolean isTyped = Ast.getNodeTyped(node);

            if (isTyped) {
                continue;
            }

            final String ns = Ast.getNodeNs(node);
            List<String> annotations = null;

            switch (node.index) {
            case 0: {
                final Model v = (Model) node.params.__get(0);
                annotations = v.annotations;

                break;
            }
            case 1: {
                final Variant v = (Variant) node.params.__get(0);
                annotations = v.annotations;

                break;
            }
            default:

                annotations = null;
                break;
            }

            if ((annotations != null)
                    && (Lambda.has(annotations, "native", null)
                            || Lambda.has(annotations, "basic", null))) {
                continue;
            }

            // The mark for the namespace is updated only after the file below is written.
            if (!this.dateMark.getGenerationRequired(ns)) {
                continue;
            }

            final Array<String> pp = StringExt.split(ns, ".");
            // Example: targetDir out, namespace com.a.b and a type whose Java name is Foo give
            // out/com/a/b/Foo.java.
            final String packageDir = this.targetDir + "/" + pp.join("/") + "/";

            final String path = packageDir
                    + this.getNodeActualName(node, null, null) + "."
                    + this.fileext;

            // Missing package directories are created one level at a time, from targetDir down to
            // the last namespace part.
            if (!FileSystem.exists(path)) {
                String pathBuf = this.targetDir;
                for (int k = 0; k < pp.length; k++) {
                    final String dir = pp.__get(k);
                    pathBuf += "/" + dir;
                    if (!FileSystem.exists(pathBuf)) {
                        FileSystem.createDirectory(pathBuf);
                    }
                }
            }

            final StringBuf rHead = new StringBuf();

            rHead.add("package " + pp.join(".") + ";\n");

            // Each namespace listed in ast.uses for this namespace becomes a wildcard import only
            // if the supertype or a type found by Ast.extractTypes lives there; cgml.lang.basic is
            // never imported.
            if (ast.uses.get(ns) != null) {
                for (final String imp : ast.uses.get(ns)) {
                    if ("cgml.lang.basic".equals(imp)) {
                        continue;
                    }

                    boolean used = false;
                    final Node nodeType = Ast.getNodeType(node);
                    if (nodeType != Node.Void) {
                        final String nodeTypeNs = Ast.getNodeNs(nodeType);
                        if (haxe.lang.Runtime.valEq(nodeTypeNs, imp)) {
                            used = true;
                        }
                    }

                    if (!used) {
                        for (final Node t : Ast.extractTypes(node)) {
                            if (t == Node.Void) {
                                continue;
                            }

                            final String pns = Ast.getNodeNs(t);

                            if (haxe.lang.Runtime.valEq(pns, imp)) {
                                used = true;
                                break;
                            }
                        }
                    }

                    if (used) {
                        rHead.add("import " + imp + ".*;");
                    }

                }
            }
            rHead.add("\n");

            final StringBuf rClass = new StringBuf();
            rClass.add(rHead);

            switch (node.index) {
            case 0: {
                final Model v = (Model) node.params.__get(0);
                final String body = this.writeModel(v);
                rClass.add(this.addListImports(body));
                rClass.add(body);

                // Writes the formatted text to path, replacing any earlier file of that name.
                final FileOutput output = File.write(path, false);
                output.writeString(codeFormat(rClass.toString()));
                output.close();
                break;
            }
            case 1: {
                final Variant v = (Variant) node.params.__get(0);
                final String body = this.writeVariant(v);
                rClass.add(this.addListImports(body));
                rClass.add(body);

                final FileOutput output = File.write(path, false);
                output.writeString(codeFormat(rClass.toString()));
                output.close();
                break;
            }
            default:

                throw HaxeException.wrap("Internal Error");

            }

            // Runs after each written type, so a namespace with several types is marked after each
            // of them.
            this.dateMark.updateMark(ns);
        }
    }

    /**
     * Reflective setter for this class's two fields; any other name is passed to the base class.
     */
    @Override
    public Object __hx_setField(final String field, final Object value,
            final boolean handleProperties) {
        boolean unmatched = true;
        switch (field) {
        case "useDouble":

            unmatched = false;
            return this.useDouble = haxe.lang.Runtime.toBool(value);

        case "fileext":

            unmatched = false;
            return this.fileext = haxe.lang.Runtime.toString(value);

        default:
            break;
        }
        if (unmatched) {
            return super.__hx_setField(field, value, handleProperties);
        } else {
            throw null;

        }

    }

    /**
     * Reflective getter: the two fields return their values and method names return a Closure
     * bound to this instance; unknown names go to the base class.
     */
    @Override
    public Object __hx_getField(final String field, final boolean throwErrors,
            final boolean isCheck, final boolean handleProperties) {
        boolean unmatched = true;
        switch (field) {
        case "useDouble":

            unmatched = false;
            return this.useDouble;

        case "fileext":

            unmatched = false;
            return this.fileext;

        case "getActualName":

            unmatched = false;
            return new Closure(this, "getActualName");

        case "getModelActualName":

            unmatched = false;
            return new Closure(this, "getModelActualName");

        case "getNodeActualName":

            unmatched = false;
            return new Closure(this, "getNodeActualName");

        case "yaml_getSimpleReader":

            unmatched = false;
            return new Closure(this, "yaml_getSimpleReader");

        case "yaml_getListReader":

            unmatched = false;
            return new Closure(this, "yaml_getListReader");

        case "yaml_getPropReader":

            unmatched = false;
            return new Closure(this, "yaml_getPropReader");

        case "yaml_getVariantReader":

            unmatched = false;
            return new Closure(this, "yaml_getVariantReader");

        case "getVariantSimpleReader":

            unmatched = false;
            return new Closure(this, "getVariantSimpleReader");

        case "getModelSimpleReader":

            unmatched = false;
            return new Closure(this, "getModelSimpleReader");

        case "getListReader":

            unmatched = false;
            return new Closure(this, "getListReader");

        case "getPropReader":

            unmatched = false;
            return new Closure(this, "getPropReader");

        case "getVariantReader":

            unmatched = false;
            return new Closure(this, "getVariantReader");

        case "getModelReader":

            unmatched = false;
            return new Closure(this, "getModelReader");

        case "getVariantSimpleWriter":

            unmatched = false;
            return new Closure(this, "getVariantSimpleWriter");

        case "getModelSimpleWriter":

            unmatched = false;
            return new Closure(this, "getModelSimpleWriter");

        case "getListWriter":

            unmatched = false;
            return new Closure(this, "getListWriter");

        case "getPropWriter":

            unmatched = false;
            return new Closure(this, "getPropWriter");

        case "getVariantWriter":

            unmatched = false;
            return new Closure(this, "getVariantWriter");

        case "getModelWriter":

            unmatched = false;
            return new Closure(this, "getModelWriter");

        case "writeVariantMatcher":

            unmatched = false;
            return new Closure(this, "writeVariantMatcher");

        case "writeVariant":

            unmatched = false;
            return new Closure(this, "writeVariant");

        case "writeModel":

            unmatched = false;
            return new Closure(this, "writeModel");

        case "yaml_getModelReader":

            unmatched = false;
            return new Closure(this, "yaml_getModelReader");

        case "addListImports":

            unmatched = false;
            return new Closure(this, "addListImports");

        case "write":

            unmatched = false;
            return new Closure(this, "write");

        default:
            break;
        }
        if (unmatched) {
            return super.__hx_getField(field, throwErrors, isCheck,
                    handleProperties);
        } else {
            throw null;

        }

    }

    /**
     * Reflective call by method name, unpacking dynargs by position with the runtime's string and
     * boolean conversions; write goes through slowCallField, and unknown names go to the base
     * class.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object __hx_invokeField(final String field, final Array dynargs) {
        boolean unmatched = true;
        switch (field) {
        case "getActualName":

            unmatched = false;
            return this.getActualName(
                    haxe.lang.Runtime.toString(dynargs.__get(0)),
                    dynargs.__get(1));

        case "getModelActualName":

            unmatched = false;
            return this.getModelActualName((Model) dynargs.__get(0),
                    dynargs.__get(1));

        case "getNodeActualName":

            unmatched = false;
            return this.getNodeActualName((Node) dynargs.__get(0),
                    dynargs.__get(1), dynargs.__get(2));

        case "yaml_getSimpleReader":

            unmatched = false;
            return this
                    .yaml_getSimpleReader(
                            haxe.lang.Runtime.toString(dynargs.__get(0)),
                            (Array) dynargs
                                    .__get(1),
                            (Node) dynargs
                                    .__get(2),
                            haxe.lang.Runtime.toString(dynargs
                                    .__get(3)),
                            haxe.lang.Runtime.toBool(dynargs
                                    .__get(4)),
                            haxe.lang.Runtime.toBool(dynargs
                                    .__get(5)),
                            dynargs.__get(6));

        case "yaml_getListReader":

            unmatched = false;
            return this.yaml_getListReader(
                    haxe.lang.Runtime.toString(dynargs.__get(0)),
                    (Array) dynargs.__get(1),
                    (Node) dynargs.__get(2),
                    (ListSize) dynargs.__get(3),
                    haxe.lang.Runtime.toBool(dynargs.__get(4)),
                    haxe.lang.Runtime.toBool(dynargs.__get(5)),
                    haxe.lang.Runtime.toBool(dynargs.__get(6)));

        case "yaml_getPropReader":

            unmatched = false;
            return this.yaml_getPropReader(
                    haxe.lang.Runtime.toString(dynargs.__get(0)),
                    (Array) dynargs.__get(1),
                    (Node) dynargs.__get(2),
                    haxe.lang.Runtime.toBool(dynargs.__get(3)),
                    (Node) dynargs.__get(4),
                    haxe.lang.Runtime.toBool(dynargs.__get(5)),
                    haxe.lang.Runtime.toBool(dynargs.__get(6)),
                    haxe.lang.Runtime.toBool(dynargs.__get(7)));

        case "yaml_getVariantReader":

            unmatched = false;
            return this.yaml_getVariantReader(
                    haxe.lang.Runtime.toString(dynargs.__get(0)),
                    (Array) dynargs.__get(1),
                    (Variant) dynargs.__get(2),
                    (Node) dynargs.__get(3));

        case "getVariantSimpleReader":

            unmatched = false;
            return this.getVariantSimpleReader(
                    (Array) dynargs.__get(0),
                    (Variant) dynargs.__get(1),
                    haxe.lang.Runtime.toString(dynargs.__get(2)));

        case "getModelSimpleReader":

            unmatched = false;
            return this.getModelSimpleReader(
                    (Array) dynargs.__get(0),
                    (Model) dynargs.__get(1),
                    haxe.lang.Runtime.toString(dynargs.__get(2)),
                    haxe.lang.Runtime.toBool(dynargs.__get(3)),
                    dynargs.__get(4));

        case "getListReader":

            unmatched = false;
            return this.getListReader((Array) dynargs.__get(0),
                    (Node) dynargs.__get(1),
                    (ListSize) dynargs.__get(2));

        case "getPropReader":

            unmatched = false;
            return this.getPropReader((Array) dynargs.__get(0),
                    (Node) dynargs.__get(1),
                    haxe.lang.Runtime.toBool(dynargs.__get(2)),
                    (Node) dynargs.__get(3),
                    haxe.lang.Runtime.toBool(dynargs.__get(4)),
                    haxe.lang.Runtime.toBool(dynargs.__get(5)));

        case "getVariantReader":

            unmatched = false;
            return this.getVariantReader(
                    (Array) dynargs.__get(0),
                    (Variant) dynargs.__get(1),
                    (Node) dynargs.__get(2));

        case "getModelReader":

            unmatched = false;
            return this.getModelReader((Array) dynargs.__get(0),
                    (Model) dynargs.__get(1),
                    (Node) dynargs.__get(2));

        case "getVariantSimpleWriter":

            unmatched = false;
            return this.getVariantSimpleWriter(
                    (Array) dynargs.__get(0),
                    (Variant) dynargs.__get(1));

        case "getModelSimpleWriter":

            unmatched = false;
            return this.getModelSimpleWriter(
                    (Array) dynargs.__get(0),
                    (Model) dynargs.__get(1),
                    haxe.lang.Runtime.toBool(dynargs.__get(2)));

        case "getListWriter":

            unmatched = false;
            return this.getListWriter((Array) dynargs.__get(0),
                    (Node) dynargs.__get(1),
                    (ListSize) dynargs.__get(2));

        case "getPropWriter":

            unmatched = false;
            return this.getPropWriter((Array) dynargs.__get(0),
                    (Node) dynargs.__get(1),
                    haxe.lang.Runtime.toBool(dynargs.__get(2)),
                    (Node) dynargs.__get(3));

        case "getVariantWriter":

            unmatched = false;
            return this.getVariantWriter(
                    (Array) dynargs.__get(0),
                    (Variant) dynargs.__get(1),
                    (Node) dynargs.__get(2));

        case "getModelWriter":

            unmatched = false;
            return this.getModelWriter((Array) dynargs.__get(0),
                    (Model) dynargs.__get(1),
                    (Node) dynargs.__get(2));

        case "writeVariantMatcher":

            unmatched = false;
            return this.writeVariantMatcher((Variant) dynargs
                    .__get(0));

        case "writeVariant":

            unmatched = false;
            return this.writeVariant((Variant) dynargs.__get(0));

        case "writeModel":

            unmatched = false;
            return this.writeModel((Model) dynargs.__get(0));

        case "yaml_getModelReader":

            unmatched = false;
            return this.yaml_getModelReader(
                    haxe.lang.Runtime.toString(dynargs.__get(0)),
                    (Array) dynargs.__get(1),
                    (Model) dynargs.__get(2),
                    (Node) dynargs.__get(3));

        case "addListImports":

            unmatched = false;
            return this.addListImports(haxe.lang.Runtime.toString(dynargs
                    .__get(0)));

        case "write":

            unmatched = false;
            return haxe.lang.Runtime.slowCallField(this, field, dynargs);

        default:
            break;
        }
        if (unmatched) {
            return super.__hx_invokeField(field, dynargs);
        } else {
            throw null;

        }

    }

    /**
     * Adds the names of this class's own fields before the base class adds its own.
     */
    @Override
    public void __hx_getFields(final Array<String> baseArr) {
        baseArr.push("useDouble");
        baseArr.push("fileext");
        super.__hx_getFields(baseArr);

    }
}

/*
 * Generates ActionScript 3 source files from a parsed type tree. For each model or variant type
 * that needs regenerating, it builds a class with fields, constructors and binary read and write
 * methods, then writes that class under its package directory. write walks the tree, and
 * writeModel and writeVariant produce the class text. The reader and writer helpers recursively
 * emit per-property serialization statements, dispatching on the node kind: model, variant or
 * list. Emitted code has no line breaks until codeFormat splits it at braces and semicolons. The
 * single lastI counter keeps every temporary name distinct for the life of the writer.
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
import haxe.lang.Runtime;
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
 * Reads the inherited fields targetDir, dateMark, addPrefix and addYarrnetInterface throughout.
 * The reader and writer emitters here must keep the same field order and encoding widths, or
 * generated read methods will not consume what generated write methods produce.
 */
public class AS3Writer extends AbstractWriter
{
    /**
     * Counter behind getI. __hx_ctor sets it to 0 and afterwards it only increases, so names like
     * _i0 and _i1 are never reused by one writer instance, even across files.
     */
    public int lastI;

    /**
     * Two-step construction: the superclass receives the empty marker and __hx_ctor then assigns
     * the fields. The same split lets __hx_createEmpty make an instance with no fields set.
     */
    public AS3Writer(String targetDir, DirectoryDateMark dateMark)
    {
        super(EmptyObject.EMPTY);
        __hx_ctor(this, targetDir, dateMark);
    }

    /**
     * Builds an instance without setting targetDir, dateMark or lastI. __hx_createEmpty uses it
     * for reflective creation.
     */
    public AS3Writer(EmptyObject empty)
    {
        super(EmptyObject.EMPTY);
    }

    /**
     * Static so reflective creation and the public constructor share one field setup. Resetting
     * lastI to 0 makes temporary names start at _i0.
     */
    public static void __hx_ctor(AS3Writer writer, String targetDir, DirectoryDateMark dateMark)
    {
        writer.targetDir = targetDir;
        writer.dateMark = dateMark;
        writer.lastI = 0;
    }

    public static Object __hx_createEmpty()
    {
        return new AS3Writer(EmptyObject.EMPTY);
    }

    /**
     * Reflective constructor: arr[0] is converted to the target directory string and arr[1] is
     * cast to the DirectoryDateMark, matching the two-argument constructor.
     */
    public static Object __hx_create(Array arr)
    {
        return new AS3Writer(Runtime.toString(arr.__get(0)), (DirectoryDateMark) arr.__get(1));
    }

    /**
     * Joins the non-empty parts with a dot. For example, ("a","b") gives "a.b", ("","b") gives
     * "b", and two empty strings give "".
     */
    public static String makeOn(String owner, String name)
    {
        Array<String> l = new Array<>();
        if (!Runtime.valEq(owner, ""))
        {
            l.push(owner);
        }
        if (!Runtime.valEq(name, ""))
        {
            l.push(name);
        }

        return l.join(".");
    }

    /**
     * Appends a model's own properties, then those of each base model reached through its type
     * node, recursing until Ast.getNodeModel returns null. The result lists own properties first,
     * then the base's, then its base's. The passed array itself is filled and returned, so callers
     * can start with an empty one.
     */
    public static Array<Prop> getFullProperties(Array<Prop> props, Model m)
    {
        for (Prop prop : m.properties)
        {
            props.push(prop);
        }

        m = Ast.getNodeModel(m.type);
        if (m != null)
        {
            props = getFullProperties(props, m);
        }

        return props;
    }

    /**
     * Lays out one-line generated code. After each semicolon it adds a newline, unless a closing
     * brace follows, plus the current indent. Each opening brace goes on its own line and raises
     * the indent by two. Each closing brace lowers it by two, goes on its own line, and is
     * followed by a newline unless another closing brace follows. Example: "a{b;}" becomes "a\n{\n
     * b;  \n}\n". The two spaces after "b;" are the indent written after the semicolon, before the
     * brace's own newline.
     */
    public static String codeFormat(String input)
    {
        Object semicolon = StringExt.charCodeAt(";", 0);
        Object openBrace = StringExt.charCodeAt("{", 0);
        Object closeBrace = StringExt.charCodeAt("}", 0);
        Object newline = StringExt.charCodeAt("\n", 0);
        Object space = StringExt.charCodeAt(" ", 0);
        StringBuf buf = new StringBuf();
        int indent = 0;
        {
            int pos = 0;
            int len = input.length();
            while (pos < len)
            {
                int i = pos++;
                Object ch = StringExt.charCodeAt(input, i);
                // null past the end of the input
                Object next = StringExt.charCodeAt(input, i + 1);
                // ch is never null because i is below len. Comparisons go through Runtime.eq
                // because the character codes are boxed objects.
                int code = Runtime.toInt(ch);
                if (Runtime.eq(code, semicolon))
                {
                    buf.addChar(Runtime.toInt(ch));
                    // The newline is skipped before '}' because the closing-brace branch writes
                    // its own newline first; writing both would leave an empty line.
                    if (!Runtime.eq(next, closeBrace))
                    {
                        buf.addChar(Runtime.toInt(newline));
                    }

                    {
                        int n = 0;
                        while (n < indent)
                        {
                            n++;
                            buf.addChar(Runtime.toInt(space));
                        }
                    }
                }
                else
                {
                    if (Runtime.eq(code, openBrace))
                    {
                        buf.addChar(Runtime.toInt(newline));
                        {
                            int n = 0;
                            while (n < indent)
                            {
                                n++;
                                buf.addChar(Runtime.toInt(space));
                            }
                        }

                        buf.addChar(Runtime.toInt(ch));
                        buf.addChar(Runtime.toInt(newline));
                        // Two increments make each nesting level two spaces wide, and the
                        // closing-brace branch undoes them with two decrements. If braces are
                        // unbalanced the indent can drop below zero; the space loops then simply
                        // write nothing.
                        indent++;
                        indent++;
                        {
                            int n = 0;
                            while (n < indent)
                            {
                                n++;
                                buf.addChar(Runtime.toInt(space));
                            }
                        }
                    }
                    else if (Runtime.eq(code, closeBrace))
                    {
                        buf.addChar(Runtime.toInt(newline));
                        indent--;
                        indent--;
                        {
                            int n = 0;
                            while (n < indent)
                            {
                                n++;
                                buf.addChar(Runtime.toInt(space));
                            }
                        }

                        buf.addChar(Runtime.toInt(ch));
                        // At the last character next is null, which never equals a brace code, so
                        // output always ends with a newline after a final brace.
                        if (!Runtime.eq(next, closeBrace))
                        {
                            buf.addChar(Runtime.toInt(newline));
                        }

                        {
                            int n = 0;
                            while (n < indent)
                            {
                                n++;
                                buf.addChar(Runtime.toInt(space));
                            }
                        }
                    }
                    else
                    {
                        buf.addChar(Runtime.toInt(ch));
                    }
                }
            }
        }

        return buf.toString();
    }

    /**
     * Converts a property name without the configured prefix. writeVariant uses it as a closure
     * when building the match parameter list.
     */
    public String getPropActualName(Prop p)
    {
        return getActualName(p.name, false);
    }

    /**
     * A null withPrefix counts as true. The name is split on '-' and each part is mapped, with its
     * index, by CamelCasePart, which reads the flag through a one-element array; the parts are
     * rejoined with no separator. addPrefix goes in front only when it is set and the flag is
     * true. Dots are not split on, so a chain such as "this.x" stays inside one part.
     */
    public String getActualName(String name, Object withPrefix)
    {
        Object prefixFlag = withPrefix == null ? Boolean.valueOf(true) : withPrefix;
        Array<Object> flagHolder = new Array<>(new Object[]{prefixFlag});
        return (addPrefix != null && Runtime.toBool(flagHolder.__get(0)) ? addPrefix : "")
                + Lambda.mapi(StringExt.split(name, "-"), new CamelCasePart(flagHolder)).join("");
    }

    /**
     * Basic models map to fixed ActionScript types. Lists become ArrayCollection when bindable and
     * a bare Vector otherwise. Integer kinds become int, float becomes Number and bool becomes
     * Boolean, or OptionInt, OptionFloat and OptionBool when option is set. string and buffer
     * ignore option. A basic model with an unlisted name yields null, while non-basic models get
     * their converted name with the prefix. Null option or bindable arguments count as false.
     */
    public String getModelActualName(Model m, Object optionArg, Object bindableArg)
    {
        boolean bindable = bindableArg == null ? false : Runtime.toBool(bindableArg);
        boolean option = optionArg == null ? false : Runtime.toBool(optionArg);
        String ret = null;
        if (Lambda.has(m.annotations, "basic", null))
        {
            switch (m.name)
            {
                case "buffer":
                    ret = "ByteArray";
                    break;
                case "ilist":
                case "slist":
                case "blist":
                    ret = bindable ? "ArrayCollection" : "Vector";
                    break;
                case "string":
                    ret = "String";
                    break;
                case "float":
                    ret = option ? "OptionFloat" : "Number";
                    break;
                case "byte":
                case "ushort":
                case "int":
                case "ubyte":
                case "short":
                    ret = option ? "OptionInt" : "int";
                    break;
                case "bool":
                    ret = option ? "OptionBool" : "Boolean";
                    break;
                default:
                    break;
            }

        }
        else
        {
            ret = getActualName(m.name, null);
        }

        return ret;
    }

    public String getNodeActualName(Node node, Object optionArg, Object bindableArg)
    {
        boolean bindable = bindableArg == null ? false : Runtime.toBool(bindableArg);
        boolean option = optionArg == null ? false : Runtime.toBool(optionArg);
        String ret = null;
        // Node kinds by index: 0 model, 1 variant, 2 list (params are the size, then the item
        // type), 3 void, 4 the type parameter T. Any other index returns null.
        switch (node.index)
        {
            case 0:
            {
                Model m = (Model) node.params.__get(0);
                ret = getModelActualName(m, option, null);
                break;
            }
            case 1:
            {
                Variant v = (Variant) node.params.__get(0);
                ret = getActualName(v.name, null);
                break;
            }
            case 2:
            {
                // The item name is resolved without option or bindable, so a list of optional ints
                // is still "Vector.<int>". Nesting recurses: a list of lists of int gives
                // "Vector.<Vector.<int>>". A bindable list drops its item type and becomes a plain
                // ArrayCollection.
                Node m = (Node) node.params.__get(1);
                ret = bindable ? "ArrayCollection" : "Vector.<" + getNodeActualName(m, null, null) + ">";
                break;
            }
            case 3:
                ret = "void";
                break;
            case 4:
                ret = "T";
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Emits a declaration that creates a new variant instance, then a call to its generated
     * read<Name>(__stream, __obs), which reads the tag and payload itself. No reference flag or id
     * is read for variants, so each occurrence in the stream becomes a separate object.
     */
    public StringBuf getVariantSimpleReader(Array<String> ochain, Variant type, boolean local, boolean needNew, boolean option)
    {
        StringBuf r = new StringBuf();

        String on = getActualName(ochain.join("."), false);
        getPropDeclaration(r, on, Node.Variant(type), local);
        r.add("new ");
        r.add(getActualName(type.name, null));
        r.add("();");
        r.add(on);
        r.add(".read");
        r.add(getActualName(type.name, null));
        r.add("(__stream, __obs);");
        return r;
    }

    /**
     * Emits code that reads one value of a model type into the target named by ochain. Fixed-size
     * kinds become a single __stream read, wrapped in an Option constructor when option is set.
     * string reads UTF and ignores option. Every other model name is an object reference and goes
     * to the default branch.
     */
    public StringBuf getModelSimpleReader(Array<String> ochain, Model type, boolean local, boolean needNew, boolean option)
    {
        String typeName = type.name;

        String on = getActualName(ochain.join("."), false);
        StringBuf r = new StringBuf();
        switch (typeName)
        {
            case "int":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionInt(__stream.readInt());");
                }
                else
                {
                    r.add("__stream.readInt();");
                }
                break;

            case "float":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionFloat(__stream.readFloat());");
                }
                else
                {
                    r.add("__stream.readFloat();");
                }
                break;

            case "string":
                getPropDeclaration(r, on, Node.Model(type), local);
                r.add("__stream.readUTF();");
                break;

            case "bool":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionBool(__stream.readBoolean());");
                }
                else
                {
                    r.add("__stream.readBoolean();");
                }
                break;

            case "byte":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionInt(__stream.readByte());");
                }
                else
                {
                    r.add("__stream.readByte();");
                }
                break;

            case "ubyte":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionInt(__stream.readUnsignedByte());");
                }
                else
                {
                    r.add("__stream.readUnsignedByte();");
                }
                break;

            case "short":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionInt(__stream.readShort());");
                }
                else
                {
                    r.add("__stream.readShort();");
                }
                break;

            case "ushort":
                getPropDeclaration(r, on, Node.Model(type), local);
                if (option)
                {
                    r.add("new OptionInt(__stream.readUnsignedShort());");
                }
                else
                {
                    r.add("__stream.readUnsignedShort();");
                }
                break;

            case "buffer":
                getPropDeclaration(r, on, Node.Model(type), local);
                r.add("null; /* buffer doesn't supported yet. */");
                break;

            default:
                {
                    String atn = getActualName(typeName, null);

                    String idv = getI();

                    String refv = getI();

                    // For a new or local target the stream holds a boolean flag, then a 32-bit id,
                    // the order getObjectWriter emits. The emitted code takes the object from
                    // __obs when the id is known and creates it otherwise, registering it under
                    // the id either way. The body is read only when the flag is false. If neither
                    // needNew nor local holds, as for a base read into "this", only the in-place
                    // read<Name> call is emitted.
                    if (needNew || local)
                    {
                        r.add("var " + refv + ":Boolean = __stream.readBoolean();");
                        r.add("var " + idv + ":uint = __stream.readUnsignedInt();");
                        getPropDeclaration(r, on, Node.Model(type), local);
                        // Uses ActionScript's function-call cast syntax, Type(value), to convert
                        // the object fetched from __obs.
                        r.add("__obs.getObjectExists2(" + idv + ") ? ");
                        r.add(atn);
                        r.add("(__obs.getObject(" + idv + ")) : new ");
                        r.add(atn);
                        r.add("();");
                        r.add("__obs.registerObject(" + idv + ", " + on + ");");
                    }

                    if (needNew || local)
                    {
                        r.add("if (!" + refv + ") {");
                    }

                    r.add(on);
                    r.add(".read");
                    r.add(atn);
                    r.add("(__stream, __obs);");
                    if (needNew || local)
                    {
                        r.add("}");
                    }

                }
                break;
        }

        return r;
    }

    /**
     * When local is set it writes "var on:Type = ". A non-local target other than "this" gives "on
     * = ". For "this" nothing is written, so the expression that follows stands alone as a
     * statement.
     */
    public void getPropDeclaration(StringBuf r, String on, Node type, boolean local)
    {
        if (local)
        {
            r.add("var ");
            r.add(on);
            r.add(":");
            r.add(getNodeActualName(type, null, null));
            r.add(" = ");
        }
        else if (!Runtime.valEq(on, "this"))
        {
            r.add(on);
            r.add(" = ");
        }

    }

    /**
     * Emits code that reads a length-prefixed list. The list is created unless the target is
     * "this", a class that itself extends Vector. A count is read at the width chosen by size,
     * then a for loop reads each item into a fresh local and appends it. A void item type emits
     * nothing at all.
     */
    public StringBuf getListReader(Array<String> ochain, Node itemType, ListSize size, boolean local, boolean needNew, boolean bindable)
    {
        StringBuf r = new StringBuf();
        if (itemType == Node.Void)
        {
            return r;
        }

        String on = getActualName(ochain.join("."), false);
        // The size argument does not change the type name, so ListSize.Big only serves to build
        // the list node being named.
        String listType = getNodeActualName(Node.List(ListSize.Big, itemType), false, bindable);
        if (!Runtime.valEq(on, "this"))
        {
            r.add(local ? "var " + on + ":" + listType : on);
            r.add(" = new ");
            r.add(listType);
            r.add("();");
        }

        // Each nested list reader recurses through this method and draws its own names from getI,
        // so loops never share variables. Starting from lastI 0, the outer count, index and item
        // are _i0, _i1 and _i2, and an inner list gets _i3, _i4 and _i5.
        String count = getI();
        String index = getI();
        // Enum indexes 0, 1 and 2 read the count as an unsigned 8-, 16- and 32-bit value.
        // getListWriter uses the same widths in the same order. Any other index emits no count
        // declaration.
        switch (Type.enumIndex(size))
        {
            case 0:
                r.add("var " + count + ":int = __stream.readUnsignedByte();");
                break;
            case 1:
                r.add("var " + count + ":int = __stream.readUnsignedShort();");
                break;
            case 2:
                r.add("var " + count + ":int = __stream.readUnsignedInt();");
                break;
            default:
                break;
        }
        r.add("for (var " + index + ":int = 0; " + index + " < " + count + "; " + index + "++){");

        String item = getI();

        StringBuf itemReader = null;

        switch (itemType.index)
        {
            case 0:
            {
                Model v = (Model) itemType.params.__get(0);
                // Items are always read as new locals, with local and needNew both true. Model
                // items therefore go through the reference flag and id, and each one may resolve
                // to an object already registered in __obs.
                itemReader = getModelSimpleReader(new Array<>(new String[]{item}), v, true, true, false);
                break;
            }
            case 1:
            {
                Variant v = (Variant) itemType.params.__get(0);
                itemReader = getVariantSimpleReader(new Array<>(new String[]{item}), v, true, true, true);
                break;
            }
            case 2:
            {
                Node t = (Node) itemType.params.__get(1);
                ListSize s = (ListSize) itemType.params.__get(0);
                itemReader = getListReader(new Array<>(new String[]{item}), t, s, true, true, bindable);
                break;
            }
            case 3:
            case 4:
                // Void items returned early above, so only a T item type reaches this throw, which
                // stops generation with a HaxeException.
                throw HaxeException.wrap("Internal error");
            default:
                break;
        }

        r.add(itemReader);

        // The closing brace appended with push or addItem ends the for loop opened above. Bindable
        // lists are ArrayCollection, which appends with addItem rather than push.
        r.add(on);
        if (bindable)
        {
            r.add(".addItem(" + item + ");}");
        }
        else
        {
            r.add(".push(" + item + ");}");
        }

        return r;
    }

    /**
     * Wraps one property read. For an optional property the stream first holds a presence flag,
     * and the read code runs only when that flag is true. Otherwise the code dispatches on node
     * kind to the model, variant or list reader.
     */
    public StringBuf getPropReader(Array<String> ochain, Node type, boolean option, Node t, boolean local, boolean needNew, boolean bindable)
    {
        StringBuf r = new StringBuf();
        if (option)
        {
            r.add("if (__stream.readBoolean()) {");
        }

        switch (type.index)
        {
            case 0:
            {
                Model v = (Model) type.params.__get(0);
                r.add(getModelSimpleReader(ochain, v, local, needNew, option));
                break;
            }
            case 1:
            {
                Variant v = (Variant) type.params.__get(0);
                r.add(getVariantSimpleReader(ochain, v, local, needNew, option));
                break;
            }
            case 2:
            {
                Node v = (Node) type.params.__get(1);
                ListSize s = (ListSize) type.params.__get(0);
                r.add(getListReader(ochain, v, s, local, needNew, bindable));
                break;
            }
            case 3:
            case 4:
                // Void and T property types have no reader; either one stops generation with a
                // HaxeException.
                throw HaxeException.wrap("Internal error");
            default:
                break;
        }

        if (option)
        {
            r.add("}");
        }

        return r;
    }

    /**
     * Emits on.write<Name>(__stream, __obs), leaving the variant to write its own tag and payload.
     * No reference flag is written, matching getVariantSimpleReader.
     */
    public StringBuf getVariantSimpleWriter(Array<String> ochain, Variant type)
    {
        StringBuf r = new StringBuf();
        String on = getActualName(ochain.join("."), false);
        r.add(on);
        r.add(".write");
        r.add(getActualName(type.name, null));
        r.add("(__stream, __obs);");
        return r;
    }

    /**
     * For a target other than "this", the emitted code checks __obs first. A known object writes
     * true and its id. Otherwise it generates an id, writes false and the id, writes the body, and
     * registers the object. For "this" (the base-class part) only the body call is emitted. getI
     * is called in both cases, so the counter advances even when the name goes unused.
     */
    public String getObjectWriter(String on, Model type)
    {
        StringBuf r = new StringBuf();

        boolean notThis = !Runtime.valEq(on, "this");
        if (notThis)
        {
            r.add("if (__obs.getObjectExists(" + on + ")) {");
            r.add("__stream.writeBoolean(true);");
            r.add("__stream.writeUnsignedInt(__obs.getObjectId(" + on + "));");
            r.add("}");
        }

        String idv = getI();
        if (notThis)
        {
            r.add("else {");
            r.add("var " + idv + ":int = __obs.generateId();");
            r.add("__stream.writeBoolean(false);");
            r.add("__stream.writeInt(" + idv + ");");
        }

        r.add(on + ".write" + getActualName(type.name, null) + "(__stream, __obs);");

        if (notThis)
        {
            r.add("__obs.registerObject(" + idv + ", " + on + ");");
            r.add("}");
        }

        return r.toString();
    }

    /**
     * Picks the write call for a model value. With option, the int, float, bool and small integer
     * kinds write their .value field, while string is written directly in both forms. ubyte and
     * ushort use writeByte and writeShort, which keep the low 8 or 16 bits. readUnsignedByte and
     * readUnsignedShort then restore 0 to 255 and 0 to 65535. Every other model goes through
     * getObjectWriter.
     */
    public String getModelSimpleWriter(Array<String> ochain, Model type, boolean option)
    {
        String on = getActualName(ochain.join("."), false);
        String typeName = type.name;
        String ret = null;
        if (option)
        {
            switch (typeName)
            {
                case "int": ret = "__stream.writeInt(" + on + ".value);"; break;
                case "float": ret = "__stream.writeFloat(" + on + ".value);"; break;
                case "string": ret = "__stream.writeUTF(" + on + ");"; break;
                case "bool": ret = "__stream.writeBoolean(" + on + ".value);"; break;
                case "byte": ret = "__stream.writeByte(" + on + ".value);"; break;
                case "ubyte": ret = "__stream.writeByte(" + on + ".value);"; break;
                case "short": ret = "__stream.writeShort(" + on + ".value);"; break;
                case "ushort": ret = "__stream.writeShort(" + on + ".value);"; break;
                case "buffer": ret = "__stream.writeUnsignedInt(" + on + ".length);" + "__stream.write(" + on + ");"; break;
                default: ret = getObjectWriter(on, type); break;

            }

        }
        else
        {
            switch (typeName)
            {
                case "int": ret = "__stream.writeInt(" + on + ");"; break;
                case "float": ret = "__stream.writeFloat(" + on + ");"; break;
                case "string": ret = "__stream.writeUTF(" + on + ");"; break;
                case "bool": ret = "__stream.writeBoolean(" + on + ");"; break;
                case "byte": ret = "__stream.writeByte(" + on + ");"; break;
                case "ubyte": ret = "__stream.writeByte(" + on + ");"; break;
                case "short": ret = "__stream.writeShort(" + on + ");"; break;
                case "ushort": ret = "__stream.writeShort(" + on + ");"; break;
                case "buffer": ret = "__stream.writeUnsignedInt(" + on + ".length);" + "__stream.write(" + on + ");"; break;
                default: ret = getObjectWriter(on, type); break;

            }

        }

        return ret;
    }

    /**
     * Mirrors getListReader: it writes the length at the width chosen by size, then loops with
     * "for each" over the list. Each item is written as a non-optional value, recursing for nested
     * lists. A void item type emits nothing.
     */
    public StringBuf getListWriter(Array<String> ochain, Node itemType, ListSize size)
    {
        StringBuf r = new StringBuf();
        if (itemType == Node.Void)
        {
            return r;
        }

        String on = getActualName(ochain.join("."), false);
        String an = itemType == Node.T ? "IYarrnetModel" : getNodeActualName(itemType, null, null);
        // Indexes 0, 1 and 2 write the length with writeByte, writeShort and writeUnsignedInt.
        // These must stay paired with the reader's unsigned reads of the same width and order.
        switch (Type.enumIndex(size))
        {
            case 0:
                r.add("__stream.writeByte(" + on + ".length);");
                break;
            case 1:
                r.add("__stream.writeShort(" + on + ".length);");
                break;
            case 2:
                r.add("__stream.writeUnsignedInt(" + on + ".length);");
                break;
            default:
                break;
        }

        String item = getI();
        r.add("for each (var " + item + ":");
        r.add(an);
        r.add(" in ");
        r.add(on);
        r.add(") {");

        switch (itemType.index)
        {
            case 0:
            {
                Model v = (Model) itemType.params.__get(0);
                r.add(getModelSimpleWriter(new Array<>(new String[]{item}), v, false));
                break;
            }
            case 1:
            {
                Variant v = (Variant) itemType.params.__get(0);
                r.add(getVariantSimpleWriter(new Array<>(new String[]{item}), v));
                break;
            }
            case 2:
            {
                Node v = (Node) itemType.params.__get(1);
                ListSize s = (ListSize) itemType.params.__get(0);
                r.add(getListWriter(new Array<>(new String[]{item}), v, s));
                break;
            }
            case 3:
            case 4:
                throw HaxeException.wrap("Internal error");
            default:
                break;
        }

        r.add("}");

        return r;
    }

    /**
     * An optional property is written as byte 1 followed by the value when it is not null, or as a
     * single byte 0 when it is null. The reader's readBoolean consumes that one byte and treats
     * non-zero as true. With option set, model values use the .value forms of
     * getModelSimpleWriter.
     */
    public StringBuf getPropWriter(Array<String> ochain, Node type, boolean option, Node t)
    {
        StringBuf r = new StringBuf();
        String on = getActualName(ochain.join("."), false);
        if (option)
        {
            r.add("if (" + on + " != null) {");
            r.add("__stream.writeByte(1);");
        }

        switch (type.index)
        {
            case 0:
            {
                Model v = (Model) type.params.__get(0);
                r.add(getModelSimpleWriter(ochain, v, option));
                break;
            }
            case 1:
            {
                Variant v = (Variant) type.params.__get(0);
                r.add(getVariantSimpleWriter(ochain, v));
                break;
            }
            case 2:
            {
                Node v = (Node) type.params.__get(1);
                ListSize s = (ListSize) type.params.__get(0);
                r.add(getListWriter(ochain, v, s));
                break;
            }
            case 3:
            case 4:
                throw HaxeException.wrap("Internal error");
            default:
                break;
        }

        if (option)
        {
            r.add("}else __stream.writeByte(0);");
        }

        return r;
    }

    /**
     * Emits the read of a variant. The case number goes into __variance, then, if any case carries
     * a value, a switch reads the payload into that case's Storage field. Case numbers count every
     * property, void ones included, so they match the numbers used by match, set_ and of_.
     * Example: with a void first case and an int second case, the switch holds only "case 1".
     */
    public StringBuf getVariantReader(Array<String> ochain, Variant variant, Node t)
    {
        StringBuf r = new StringBuf();
        boolean bindable = Lambda.has(variant.annotations, "bindable", null);

        // readByte is signed, so tags 0 to 127 read back unchanged.
        r.add("__variance = __stream.readByte();");
        boolean unvoid = false;
        for (Prop prop : variant.properties)
        {
            if (prop.type != Node.Void)
            {
                unvoid = true;
                break;
            }

        }

        if (unvoid)
        {
            r.add("switch (__variance) {");

            int i = 0;
            for (Prop prop : variant.properties)
            {
                if (prop.type != Node.Void)
                {
                    Array<String> oc = ochain.copy();
                    oc.push(prop.name + "Storage");
                    r.add("case ");
                    r.add(i);
                    r.add(": {");
                    // Storage targets are never local, and needNew is true, so model payloads go
                    // through the reference flag and id.
                    r.add(getPropReader(oc, prop.type, prop.option, Node.Void, false, true, bindable));
                    r.add("break; }");
                }

                i++;
            }

            r.add("}");
        }

        return r;
    }

    /**
     * Mirror of getVariantReader: it writes __variance as one byte, then the payload of the active
     * case, with void cases left out of the switch.
     */
    public StringBuf getVariantWriter(Array<String> ochain, Variant variant, Node t)
    {
        StringBuf r = new StringBuf();

        r.add("__stream.writeByte(__variance);");
        boolean unvoid = false;
        for (Prop prop : variant.properties)
        {
            if (prop.type != Node.Void)
            {
                unvoid = true;
                break;
            }

        }

        if (unvoid)
        {
            r.add("switch (__variance) {");

            int i = 0;
            for (Prop prop : variant.properties)
            {
                if (prop.type != Node.Void)
                {
                    Array<String> oc = ochain.copy();
                    oc.push(prop.name + "Storage");
                    r.add("case ");
                    r.add(i);
                    r.add(": {");
                    r.add(getPropWriter(oc, prop.type, prop.option, null));
                    r.add("break; }");
                }

                i++;
            }

            r.add("}");
        }

        return r;
    }

    /**
     * Builds the class text for a variant: one private Storage field per non-void case, and a
     * __variance field. Unless the variant is typed, it adds read and write methods and their
     * imports. Every variant gets a match method dispatching on __variance, plus a set_ method and
     * a static of_ factory per case. Prints the class name to standard output.
     */
    public String writeVariant(Variant variant)
    {
        System.out.println(" a " + getActualName(variant.name, null));
        StringBuf r = new StringBuf();
        if (!variant.typed)
        {
            r.add("import flash.utils.IDataInput;");
            r.add("import flash.utils.IDataOutput;");
            r.add("import com.tallelix.cgml.ObjectStorage;");
        }

        if (!variant.typed && addYarrnetInterface)
        {
            r.add("import com.tallelix.net.IYarrnetModel;");
        }

        r.add("public final class " + getActualName(variant.name, null));
        if (addYarrnetInterface)
        {
            r.add(" implements IYarrnetModel ");
        }

        r.add(" {");

        r.add("public function ");
        r.add(getActualName(variant.name, null));
        r.add("(){}");
        {
            for (Prop prop : variant.properties)
            {
                if (prop.type != Node.Void)
                {
                    r.add("private var ");
                    r.add(getActualName(prop.name, false));
                    r.add("Storage");
                    r.add(":");
                    r.add(getNodeActualName(prop.type, prop.option, null));
                    r.add(";");
                }

            }

        }
        // -1 matches no case in the generated match switch, so calling match before any set_, of_
        // or read does nothing.
        r.add("private var __variance:int = -1;");
        if (!variant.typed)
        {

            // The public write and read take an optional ObjectStorage and create one when none is
            // passed, so a top-level call starts with a new storage. Nested calls go through
            // write<Name> and read<Name>, which receive the caller's storage.
            r.add("public function write(__stream:IDataOutput, __obs:ObjectStorage=null):void {");
            r.add("if (__obs == null) __obs = new ObjectStorage();");
            r.add("write");
            r.add(getActualName(variant.name, null));
            r.add("(__stream, __obs);}");

            r.add("public function write");
            r.add(getActualName(variant.name, null));
            r.add("(__stream:IDataOutput, __obs:ObjectStorage):void {");
            r.add(getVariantWriter(new Array<>(new String[0]), variant, null));
            r.add("}");

            r.add("public function read(__stream:IDataInput, __obs:ObjectStorage=null):void {");
            r.add("if (__obs == null) __obs = new ObjectStorage();");
            r.add("read");
            r.add(getActualName(variant.name, null));
            r.add("(__stream, __obs);}");

            r.add("public function read");
            r.add(getActualName(variant.name, null));
            r.add("(__stream:IDataInput, __obs:ObjectStorage):void{");
            r.add(getVariantReader(new Array<>(new String[0]), variant, null));
            r.add("}");

        }

        r.add("public function match(");
        // Matcher parameters come from each property's converted name passed through the
        // MatcherParam function and joined with commas. The MatcherParam instance is created on
        // first use and cached in __hx_current.
        r.add(Lambda.map(variant.properties, new Closure(this, "getPropActualName"))
                .map(MatcherParam.__hx_current != null ? MatcherParam.__hx_current
                        : (MatcherParam.__hx_current = new MatcherParam())).join(","));
        r.add("):void {");
        r.add("switch (__variance) {");
        // Case numbers here and in set_ and of_ follow the same running index as getVariantReader
        // and getVariantWriter. The tag written for a case is therefore the one match dispatches
        // on.
        int index = 0;
        {
            for (Prop prop : variant.properties)
            {
                String apn = getActualName(prop.name, false);
                r.add("case ");
                r.add(index);
                r.add(":{ ");
                r.add(apn);
                r.add("Matcher");
                // A void case calls its matcher with no argument; the other cases pass the stored
                // value.
                r.add(prop.type != Node.Void ? "(" + apn + "Storage);" : "();");
                r.add("break; }");
                index++;
            }

        }
        r.add("}");
        r.add("}");

        {
            // index is reset because the match loop above advanced it to the property count.
            index = 0;
            for (Prop prop : variant.properties)
            {
                String apn = getActualName(prop.name, false);
                r.add("public function set_");
                r.add(apn);
                r.add("(");
                if (prop.type != Node.Void)
                {
                    r.add("value:");
                    r.add(getNodeActualName(prop.type, prop.option, null));
                }

                r.add("):void {");
                r.add("__variance = ");
                r.add(index);
                r.add(";");
                if (prop.type != Node.Void)
                {
                    r.add(apn);
                    r.add("Storage = value;");
                }

                r.add("}");
                // of_ builds a fresh instance, sets its tag and storage directly, and returns it,
                // so a value can be made without calling set_.
                r.add("public static function of_");
                r.add(apn);
                r.add("(");
                if (prop.type != Node.Void)
                {
                    r.add("value:");
                    r.add(getNodeActualName(prop.type, prop.option, null));
                }

                r.add("):");
                r.add(getActualName(variant.name, null));
                r.add("{");
                r.add("var __v:");
                r.add(getActualName(variant.name, null));
                r.add(" = new ");
                r.add(getActualName(variant.name, null));
                r.add("();");
                r.add("__v.__variance = ");
                r.add(index);
                r.add(";");
                if (prop.type != Node.Void)
                {
                    r.add("__v.");
                    r.add(apn);
                    r.add("Storage = value;");
                }

                r.add("return __v;}");

                index++;
            }

        }

        r.add("}");

        return r.toString();
    }

    /**
     * Emits the body of read<Name> for a model. The base type, if any, is read first into "this",
     * then each property in declaration order, with optional ones behind a presence flag. Base
     * reads pass needNew false, so a base model's fields are read in place rather than through a
     * reference id. A list base fills "this" without creating a new list. getModelWriter keeps the
     * same order.
     */
    public StringBuf getModelReader(Array<String> ochain, Model model, Node t)
    {
        StringBuf r = new StringBuf();

        boolean bindable = Lambda.has(model.annotations, "bindable", null);
        if (model.type != Node.Void)
        {

            // An empty chain becomes "this" only when there is a base to read, and property chains
            // then begin with "this". Without a base, properties are named bare, e.g. "count"
            // rather than "this.count".
            if (ochain == null || ochain.length < 1)
            {
                ochain = new Array<>(new String[]{"this"});
            }

            r.add(getPropReader(ochain, model.type, false, Node.Void, false, false, bindable));
        }

        for (Prop prop : model.properties)
        {
            // Each property gets its own copy of the chain, so pushing its name leaves the shared
            // chain unchanged for the next property.
            Array<String> oc = ochain.copy();
            oc.push(prop.name);
            r.add(getPropReader(oc, prop.type, prop.option, t, false, true, bindable));
        }

        return r;
    }

    /**
     * Same structure as getModelReader: the base goes first through getPropWriter as a
     * non-optional value, then each property with its own optional flag, so both sides agree on
     * field order.
     */
    public StringBuf getModelWriter(Array<String> ochain, Model model, Node t)
    {
        StringBuf r = new StringBuf();

        if (model.type != Node.Void)
        {
            if (ochain == null || ochain.length < 1)
            {
                ochain = new Array<>(new String[]{"this"});
            }
            r.add(getPropWriter(ochain, model.type, false, null));
        }

        for (Prop prop : model.properties)
        {
            Array<String> oc = ochain.copy();
            oc.push(prop.name);
            r.add(getPropWriter(oc, prop.type, prop.option, t));
        }

        return r;
    }

    /**
     * Builds the class text for a model. bindable adds [Bindable] metadata, ArrayCollection list
     * fields and a broadcaster per list property set up in the constructor. A list base makes the
     * class dynamic and extend Vector of the item type; any other base is extended directly.
     * Public fields follow. Unless the model is typed, the read and write wrappers and read<Name>
     * and write<Name> come last. Prints the class name to standard output.
     */
    public String writeModel(Model model)
    {
        System.out.println(" a " + getActualName(model.name, null));
        StringBuf r = new StringBuf();
        boolean bindable = Lambda.has(model.annotations, "bindable", null);
        if (bindable)
        {
            r.add("import com.tallelix.cgml.CollectionChangeBroadcaster;");
            r.add("import mx.collections.ArrayCollection;");
        }

        if (!model.typed)
        {
            r.add("import com.tallelix.cgml.ObjectStorage;");
            r.add("import com.tallelix.cgml.option.*;");
            r.add("import flash.utils.IDataInput;");
            r.add("import flash.utils.IDataOutput;");
        }

        // IYarrnetModel is imported when the interface is requested, unless the model both has a
        // base and is typed.
        if (!((model.type != Node.Void && model.typed) || !addYarrnetInterface)) {
            r.add("import com.tallelix.net.IYarrnetModel;");
        }

        // Ast.getNodeIsList on the base type decides whether the class extends Vector; params[1]
        // of that list node is the item type named in the extends clause.
        boolean listTypeExtend = Ast.getNodeIsList(model.type);

        if (bindable)
        {
            r.add("[Bindable] ");
        }

        if (listTypeExtend)
        {
            r.add("dynamic ");
        }

        r.add("public class ");
        r.add(getActualName(model.name, null));

        if (listTypeExtend)
        {
            r.add(" extends Vector.<");
            r.add(getNodeActualName((Node) model.type.params.__get(1), null, null));
            r.add(">");
            if (addYarrnetInterface)
            {
                r.add(" implements IYarrnetModel");
            }

        }
        else if (model.type != Node.Void)
        {
            r.add(" extends ");
            r.add(getNodeActualName(model.type, null, null));
            if (addYarrnetInterface)
            {
                r.add(" implements IYarrnetModel");
            }

        }

        r.add("{");

        r.add("public function ");
        r.add(getActualName(model.name, null));
        r.add("() {");
        for (Prop prop : model.properties)
        {
            String propname = getActualName(prop.name, false);
            // Each broadcaster is created with the property name as a quoted string, the instance
            // and the list field, for example __itemsBroadcaster = new
            // CollectionChangeBroadcaster("items", this, items).
            if (Ast.getNodeIsList(prop.type) && bindable)
            {
                r.add("__");
                r.add(propname);
                r.add("Broadcaster = new CollectionChangeBroadcaster(");
                r.add("\"" + propname + "\"");
                r.add(", this, ");
                r.add(propname);
                r.add(");");
            }

        }

        r.add("}");

        {
            for (Prop prop : model.properties)
            {
                String propname = getActualName(prop.name, false);
                r.add("public var ");
                r.add(propname);
                r.add(":");
                // Passing bindable makes list-typed fields ArrayCollection, matching the addItem
                // calls that getListReader emits for bindable models.
                r.add(getNodeActualName(prop.type, prop.option, bindable));
                r.add(";");

                if (Ast.getNodeIsList(prop.type) && bindable)
                {
                    r.add("private var __");
                    r.add(propname);
                    r.add("Broadcaster:CollectionChangeBroadcaster;");
                }

            }

        }

        if (!model.typed)
        {

            // The wrappers are marked override when a base exists and is not typed. That is the
            // case in which writeModel and writeVariant give the base class its own read and
            // write. read<Name> and write<Name> carry each class's name, so they never need
            // override.
            if (model.type != Node.Void && !Ast.getNodeTyped(model.type))
            {
                r.add("override ");
            }

            r.add("public function write(__stream:IDataOutput, __obs:ObjectStorage=null):void{");
            r.add("if (__obs == null) __obs = new ObjectStorage();");
            r.add("write");
            r.add(getActualName(model.name, null));
            r.add("(__stream, __obs);}");
            r.add("public function write");
            r.add(getActualName(model.name, null));
            r.add("(__stream:IDataOutput, __obs:ObjectStorage):void {");
            r.add(getModelWriter(new Array<>(new String[0]), model, null));
            r.add("}");

            if (model.type != Node.Void && !Ast.getNodeTyped(model.type))
            {
                r.add("override ");
            }

            r.add("public function read(__stream:IDataInput, __obs:ObjectStorage=null):void {");
            r.add("if (__obs == null) __obs = new ObjectStorage();");
            r.add("read");
            r.add(getActualName(model.name, null));
            r.add("(__stream, __obs);}");
            r.add("public function read");
            r.add(getActualName(model.name, null));
            r.add("(__stream:IDataInput, __obs:ObjectStorage):void {");
            r.add(getModelReader(new Array<>(new String[0]), model, null));
            r.add("}");

        }

        r.add("}");

        return r.toString();
    }

    /**
     * Returns "_i" plus the current counter, then increments it: the first call gives "_i0" and
     * the next "_i1".
     */
    public String getI()
    {
        return "_i" + lastI++;
    }

    /**
     * Writes one .as file for each model or variant node that is not typed, not annotated native
     * or basic, and whose namespace dateMark reports as needing generation. After a file is
     * written, that namespace's mark is updated. super.write runs first, before any emitter reads
     * addPrefix or addYarrnetInterface.
     */
    @Override
    public void write(Ast ast, boolean addWarnings, boolean addYarrnetInterface, String addPrefix)
    {

        super.write(ast, addWarnings, addYarrnetInterface, addPrefix);

        if (!FileSystem.exists(targetDir))
        {
            FileSystem.createDirectory(targetDir);
        }

        for (Node node : ast.types)
        {
            if (Ast.getNodeTyped(node))
            {
                continue;
            }

            String ns = Ast.getNodeNs(node);
            List<String> annotations = null;
            switch (node.index)
            {
                case 0:
                {
                    Model m = (Model) node.params.__get(0);
                    annotations = m.annotations;
                    break;
                }
                case 1:
                {
                    Variant v = (Variant) node.params.__get(0);
                    annotations = v.annotations;
                    break;
                }
                default:
                    annotations = null;
                    break;
            }

            if (annotations != null)
            {
                if (Lambda.has(annotations, "native", null) || Lambda.has(annotations, "basic", null))
                {
                    continue;
                }

            }

            // Namespaces the mark does not require are skipped, so their existing files stay
            // untouched.
            if (!this.dateMark.getGenerationRequired(ns))
            {
                continue;
            }

            // For namespace "a.b" and target "out", the package directory is "out/a/b/", and each
            // missing level, "out/a" then "out/a/b", is created. Creation runs only when the
            // target file is absent, since an existing file means its directories are there.
            Array<String> pp = StringExt.split(ns, ".");
            String packageDir = this.targetDir + "/" + pp.join("/") + "/";

            String path = packageDir + getNodeActualName(node, null, null) + ".as";

            if (!FileSystem.exists(path))
            {
                String pathBuf = this.targetDir;
                {
                    int k = 0;
                    while (k < pp.length)
                    {
                        String dir = pp.__get(k);
                        ++k;
                        pathBuf += "/" + dir;
                        if (!FileSystem.exists(pathBuf))
                        {
                            FileSystem.createDirectory(pathBuf);
                        }

                    }

                }
            }

            StringBuf rHead = new StringBuf();
            rHead.add("package " + pp.join(".") + " {");
            // An import from ast.uses is added only when that namespace holds the node's base type
            // or some non-void property's type. "cgml.lang.basic" is always skipped, and each kept
            // import is written as "import ns.*;".
            if (ast.uses.get(ns) != null)
            {
                for (String imp : ast.uses.get(ns))
                {
                    if (Runtime.valEq(imp, "cgml.lang.basic"))
                    {
                        continue;
                    }

                    boolean used = false;
                    // The base type is tested first. Property types are scanned only when the base
                    // does not match, and the scan stops at the first match.
                    Node nodeType = Ast.getNodeType(node);
                    if (nodeType != Node.Void)
                    {
                        String nodeTypeNs = Ast.getNodeNs(nodeType);
                        if (Runtime.valEq(nodeTypeNs, imp))
                        {
                            used = true;
                        }

                    }

                    if (!used)
                    {
                        for (Prop p : Ast.getNodeProperties(node))
                        {
                            if (p.type == Node.Void)
                            {
                                continue;
                            }

                            String pns = Ast.getNodeNs(p.type);
                            if (Runtime.valEq(pns, imp))
                            {
                                used = true;
                                break;
                            }

                        }

                    }

                    if (used)
                    {
                        rHead.add("import " + imp + ".*;");
                    }

                }

            }

            // The class text follows the package header, and a final "}" closes the package block.
            // codeFormat lays out the text, and File.write replaces any existing file at path.
            StringBuf rClass = new StringBuf();
            rClass.add(rHead);
            switch (node.index)
            {
                case 0:
                {
                    Model v = (Model) node.params.__get(0);
                    String body = writeModel(v);
                    rClass.add(body);
                    rClass.add("}");
                    FileOutput output = File.write(path, false);
                    output.writeString(codeFormat(rClass.toString()));
                    output.close();
                    break;
                }
                case 1:
                {
                    Variant v = (Variant) node.params.__get(0);
                    String body = writeVariant(v);
                    rClass.add(body);
                    rClass.add("}");
                    FileOutput output = File.write(path, false);
                    output.writeString(codeFormat(rClass.toString()));
                    output.close();
                    break;
                }
                default:
                    // Any node that is neither a model nor a variant and was not skipped above
                    // stops generation with an exception.
                    throw HaxeException.wrap("Internal Error");

            }

            // The mark is updated only after the file has been written and closed, so an exception
            // while writing leaves this namespace's mark unchanged.
            dateMark.updateMark(ns);
        }

    }

    /**
     * The reflective setters recognize lastI and pass every other name to the superclass. In the
     * double form the cast to int truncates toward zero.
     */
    @Override
    public double __hx_setField_f(String field, double value, boolean handleProperties)
    {
        switch (field)
        {
            case "lastI":
                return lastI = (int) value;
            default:
                return super.__hx_setField_f(field, value, handleProperties);
        }
    }

    @Override
    public Object __hx_setField(String field, Object value, boolean handleProperties)
    {
        switch (field)
        {
            case "lastI":
                return lastI = Runtime.toInt(value);
            default:
                return super.__hx_setField(field, value, handleProperties);
        }
    }

    /**
     * Method names resolve to closures bound to this instance, and lastI returns its current
     * value. Unknown names fall through to the superclass.
     */
    @Override
    public Object __hx_getField(String field, boolean throwErrors, boolean isCheck, boolean handleProperties)
    {
        switch (field)
        {
            case "getPropReader":
                return new Closure(this, "getPropReader");
            case "getPropWriter":
                return new Closure(this, "getPropWriter");
            case "writeVariant":
                return new Closure(this, "writeVariant");
            case "getPropActualName":
                return new Closure(this, "getPropActualName");
            case "getActualName":
                return new Closure(this, "getActualName");
            case "writeModel":
                return new Closure(this, "writeModel");
            case "getVariantSimpleReader":
                return new Closure(this, "getVariantSimpleReader");
            case "getModelReader":
                return new Closure(this, "getModelReader");
            case "getVariantSimpleWriter":
                return new Closure(this, "getVariantSimpleWriter");
            case "getModelWriter":
                return new Closure(this, "getModelWriter");
            case "getI":
                return new Closure(this, "getI");
            case "getListReader":
                return new Closure(this, "getListReader");
            case "getModelSimpleReader":
                return new Closure(this, "getModelSimpleReader");
            case "lastI":
                return lastI;
            case "write":
                return new Closure(this, "write");
            case "getListWriter":
                return new Closure(this, "getListWriter");
            case "getModelSimpleWriter":
                return new Closure(this, "getModelSimpleWriter");
            case "getObjectWriter":
                return new Closure(this, "getObjectWriter");
            case "getModelActualName":
                return new Closure(this, "getModelActualName");
            case "getNodeActualName":
                return new Closure(this, "getNodeActualName");
            case "getVariantReader":
                return new Closure(this, "getVariantReader");
            case "getVariantWriter":
                return new Closure(this, "getVariantWriter");
            case "getPropDeclaration":
                return new Closure(this, "getPropDeclaration");
            default:
                return super.__hx_getField(field, throwErrors, isCheck, handleProperties);
        }
    }

    @Override
    public double __hx_getField_f(String field, boolean throwErrors, boolean handleProperties)
    {
        switch (field)
        {
            case "lastI":
                return lastI;
            default:
                return super.__hx_getField_f(field, throwErrors, handleProperties);
        }
    }

    /**
     * Unpacks dynargs by position in each method's parameter order, converting booleans with
     * Runtime.toBool. getActualName, getModelActualName and getNodeActualName get their optional
     * flags unconverted, so null keeps its default meaning. write goes through
     * Runtime.slowCallField, and the void getPropDeclaration returns null.
     */
    @Override
    public Object __hx_invokeField(String field, Array dynargs)
    {
        switch (field)
        {
            case "getPropReader":
                return getPropReader((Array) dynargs.__get(0), (Node) dynargs.__get(1),
                        Runtime.toBool(dynargs.__get(2)), (Node) dynargs.__get(3),
                        Runtime.toBool(dynargs.__get(4)), Runtime.toBool(dynargs.__get(5)),
                        Runtime.toBool(dynargs.__get(6)));
            case "getPropWriter":
                return getPropWriter((Array) dynargs.__get(0), (Node) dynargs.__get(1),
                        Runtime.toBool(dynargs.__get(2)), (Node) dynargs.__get(3));
            case "writeVariant":
                return writeVariant((Variant) dynargs.__get(0));
            case "getPropActualName":
                return getPropActualName((Prop) dynargs.__get(0));
            case "getActualName":
                return getActualName(Runtime.toString(dynargs.__get(0)), dynargs.__get(1));
            case "writeModel":
                return writeModel((Model) dynargs.__get(0));
            case "getVariantSimpleReader":
                return getVariantSimpleReader((Array) dynargs.__get(0), (Variant) dynargs.__get(1),
                        Runtime.toBool(dynargs.__get(2)), Runtime.toBool(dynargs.__get(3)),
                        Runtime.toBool(dynargs.__get(4)));
            case "getModelReader":
                return getModelReader((Array) dynargs.__get(0), (Model) dynargs.__get(1),
                        (Node) dynargs.__get(2));
            case "getVariantSimpleWriter":
                return getVariantSimpleWriter((Array) dynargs.__get(0), (Variant) dynargs.__get(1));
            case "getModelWriter":
                return getModelWriter((Array) dynargs.__get(0), (Model) dynargs.__get(1),
                        (Node) dynargs.__get(2));
            case "getI":
                return getI();
            case "getListReader":
                return getListReader((Array) dynargs.__get(0), (Node) dynargs.__get(1),
                        (ListSize) dynargs.__get(2), Runtime.toBool(dynargs.__get(3)),
                        Runtime.toBool(dynargs.__get(4)), Runtime.toBool(dynargs.__get(5)));
            case "getModelSimpleReader":
                return getModelSimpleReader((Array) dynargs.__get(0), (Model) dynargs.__get(1),
                        Runtime.toBool(dynargs.__get(2)), Runtime.toBool(dynargs.__get(3)),
                        Runtime.toBool(dynargs.__get(4)));
            case "write":
                return Runtime.slowCallField(this, field, dynargs);
            case "getListWriter":
                return getListWriter((Array) dynargs.__get(0), (Node) dynargs.__get(1),
                        (ListSize) dynargs.__get(2));
            case "getModelSimpleWriter":
                return getModelSimpleWriter((Array) dynargs.__get(0), (Model) dynargs.__get(1),
                        Runtime.toBool(dynargs.__get(2)));
            case "getObjectWriter":
                return getObjectWriter(Runtime.toString(dynargs.__get(0)), (Model) dynargs.__get(1));
            case "getModelActualName":
                return getModelActualName((Model) dynargs.__get(0), dynargs.__get(1), dynargs.__get(2));
            case "getNodeActualName":
                return getNodeActualName((Node) dynargs.__get(0), dynargs.__get(1), dynargs.__get(2));
            case "getVariantReader":
                return getVariantReader((Array) dynargs.__get(0), (Variant) dynargs.__get(1),
                        (Node) dynargs.__get(2));
            case "getVariantWriter":
                return getVariantWriter((Array) dynargs.__get(0), (Variant) dynargs.__get(1),
                        (Node) dynargs.__get(2));
            case "getPropDeclaration":
                getPropDeclaration((StringBuf) dynargs.__get(0), Runtime.toString(dynargs.__get(1)),
                        (Node) dynargs.__get(2), Runtime.toBool(dynargs.__get(3)));
                return null;
            default:
                return super.__hx_invokeField(field, dynargs);
        }
    }

    /**
     * Adds lastI to the reflective field list before the superclass appends its own.
     */
    @Override
    public void __hx_getFields(Array<String> baseArr)
    {
        baseArr.push("lastI");
        super.__hx_getFields(baseArr);
    }
}

/*
 * Rewrites a class file's bytes so that calls to selected JDK methods and constructors go to
 * classes under robocode/util instead. rewrite parses the constant pool once, recording each
 * entry's tag and offset and decoding every Utf8 entry, then matches Methodref and Class entries
 * against the static lookup tables. Replacement Class, Utf8 and NameAndType entries are appended
 * after the existing pool by ConstantPoolAppender, so existing indexes stay valid, and matched
 * Methodref entries are patched to point at them. Finally each method's Code attribute is walked
 * instruction by instruction to turn matched invokevirtual/invokespecial into invokestatic and to
 * swap the class operand of matching new instructions.
 */
package net.sf.zaldano.host.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites bytecode of an untrusted robot class, redirecting selected JDK method calls and constructors
 * to robocode utility classes.
 */
@SuppressWarnings({"UnusedDeclaration"})
final class RobotClassRewriter {

	// Replaced instance methods (key: class + '.' + method name and descriptor, value: utility class)
	static final Map<String, String> STATIC_METHODS = new HashMap<String, String>();

	// Replaced classes and constructors (key: JDK class, value: utility class)
	static final Map<String, String> SUBCLASSES;
	// For each JDK class in SUBCLASSES, the constructor descriptors whose <init> calls are
	// redirected; other constructors of that class keep their original owner.
	static final Map<String, Set<String>> SUBCLASS_CONSTRUCTORS;

	// Replaced static methods
	static final Map<String, String> REPLACED_STATIC_METHODS;

	// Constant pool tags and opcodes from the class file format; tags without a named constant
	// appear as literals in constantSize.
	private static final int CONSTANT_Utf8 = 1;
	private static final int CONSTANT_Long = 5;
	private static final int CONSTANT_Double = 6;
	private static final int CONSTANT_Class = 7;
	private static final int CONSTANT_Methodref = 10;
	private static final int CONSTANT_NameAndType = 12;
	private static final int CONSTANT_MethodHandle = 15;
	private static final int REF_invokeStatic = 6;
	private static final int INVOKEVIRTUAL = 0xb6;
	private static final int INVOKESPECIAL = 0xb7;
	private static final int INVOKESTATIC = 0xb8;
	private static final int NEW = 0xbb;

	// Each key is className.method, with the method given as name plus descriptor, built the same
	// way rewrite builds its lookup key.
	private static void addStaticMethods(String className, String staticClassName, String... methods) {
		for (String m : methods) {
			STATIC_METHODS.put(className + '.' + m, staticClassName);
		}
	}

	// put replaces any earlier mapping, so registering the same class twice keeps only the last
	// subclass and constructor set.
	private static void addSubclass(String className, String subclassName, String... constructors) {
		SUBCLASSES.put(className, subclassName);
		SUBCLASS_CONSTRUCTORS.put(className, new HashSet<String>(Arrays.asList(constructors)));
	}

	static {
		addStaticMethods(
			"java/io/File", "robocode/util/RobotFileAccess",
			"delete()Z",
			"mkdir()Z",
			"mkdirs()Z",
			"exists()Z",
			"isFile()Z",
			"isDirectory()Z",
			"isHidden()Z",
			"canRead()Z",
			"canWrite()Z",
			"canExecute()Z",
			"length()J",
			"lastModified()J",
			"list()[Ljava/lang/String;",
			"list(Ljava/io/FilenameFilter;)[Ljava/lang/String;",
			"listFiles()[Ljava/io/File;",
			"listFiles(Ljava/io/FilenameFilter;)[Ljava/io/File;",
			"listFiles(Ljava/io/FileFilter;)[Ljava/io/File;");

		String reflectionClass = "robocode/util/RobotReflection";
		addStaticMethods("java/lang/Class", reflectionClass,
			"newInstance()Ljava/lang/Object;");
		addStaticMethods("java/lang/reflect/Method", reflectionClass,
			"invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
			"setAccessible(Z)V");
		addStaticMethods("java/lang/reflect/Constructor", reflectionClass,
			"newInstance([Ljava/lang/Object;)Ljava/lang/Object;",
			"setAccessible(Z)V");
		addStaticMethods("java/lang/reflect/Executable", reflectionClass, "setAccessible(Z)V");
		addStaticMethods("java/lang/reflect/AccessibleObject", reflectionClass, "setAccessible(Z)V");
		addStaticMethods("java/lang/reflect/Field", reflectionClass,
			"setAccessible(Z)V",
			"get(Ljava/lang/Object;)Ljava/lang/Object;",
			"getBoolean(Ljava/lang/Object;)Z",
			"getByte(Ljava/lang/Object;)B",
			"getChar(Ljava/lang/Object;)C",
			"getShort(Ljava/lang/Object;)S",
			"getInt(Ljava/lang/Object;)I",
			"getLong(Ljava/lang/Object;)J",
			"getFloat(Ljava/lang/Object;)F",
			"getDouble(Ljava/lang/Object;)D",
			"set(Ljava/lang/Object;Ljava/lang/Object;)V",
			"setBoolean(Ljava/lang/Object;Z)V",
			"setByte(Ljava/lang/Object;B)V",
			"setChar(Ljava/lang/Object;C)V",
			"setShort(Ljava/lang/Object;S)V",
			"setInt(Ljava/lang/Object;I)V",
			"setLong(Ljava/lang/Object;J)V",
			"setFloat(Ljava/lang/Object;F)V",
			"setDouble(Ljava/lang/Object;D)V");

		// Must be assigned before the addSubclass calls below, which write into both maps.
		SUBCLASSES = new HashMap<String, String>();
		SUBCLASS_CONSTRUCTORS = new HashMap<String, Set<String>>();
		addSubclass("java/io/FileInputStream", "robocode/util/RobotFileInputStream",
			"(Ljava/lang/String;)V",
			"(Ljava/io/File;)V");

		addSubclass("java/io/FileReader", "robocode/util/RobotFileReader",
			"(Ljava/lang/String;)V",
			"(Ljava/io/File;)V");

		addSubclass("java/io/ObjectInputStream", "robocode/util/RobotObjectInputStream",
			"(Ljava/io/InputStream;)V");

		// These targets are already static, so only the Methodref's owner class changes and the
		// name and descriptor stay; Math.random()D becomes random()D on RobotMath.
		REPLACED_STATIC_METHODS = new HashMap<String, String>();
		REPLACED_STATIC_METHODS.put("java/lang/Math.random()D", "robocode/util/RobotMath");
		REPLACED_STATIC_METHODS.put("java/lang/StrictMath.random()D", "robocode/util/RobotMath");
	}

	private RobotClassRewriter() {}

	// Note: The byte buffer MUST be backed by an array.
	static ByteBuffer rewrite(ByteBuffer classFile) throws IOException {
		// Copies exactly limit() bytes starting at arrayOffset, ignoring position, so patching the
		// copy leaves the caller's buffer untouched.
		byte[] bytes = new byte[classFile.limit()];
		System.arraycopy(classFile.array(), classFile.arrayOffset(), bytes, 0, bytes.length);
		Reader r = new Reader(bytes);
		// u4 returns a signed int, and the literal 0xcafebabe is the same negative int, so the
		// comparison matches.
		if (r.u4() != 0xcafebabe) {
			throw new IOException("Not a class file");
		}
		// Skip minor_version and major_version.
		r.u2();
		r.u2();
		int count = r.u2(); // constant_pool_count
		// Remembered so the grown constant_pool_count can be written back into the result.
		int countOffset = r.pos - 2;
		int[] tags = new int[count];
		int[] offsets = new int[count];
		String[] utf8s = new String[count];
		// Pool indexes start at 1; offsets[i] is where entry i's tag byte sits, so its fields are
		// read at offsets[i] + 1 onward.
		for (int i = 1; i < count; i++) {
			offsets[i] = r.pos;
			tags[i] = r.u1();
			int size = constantSize(r, tags[i], utf8s, i);
			r.pos += size;
			// Long and Double occupy two pool slots, so the next index is skipped and its tag
			// stays 0.
			if (tags[i] == CONSTANT_Long || tags[i] == CONSTANT_Double) {
				i++;
			}
		}
		// Everything after this point is shifted in the result by the size of the appended
		// constants.
		int constantPoolEnd = r.pos;
		// Keyed by the pool index of the matched Methodref; classSubclasses below is keyed by
		// Class index.
		Map<Integer, Integer> staticMethodNameIndexes = new HashMap<Integer, Integer>();
		Map<Integer, String> staticMethodDescriptors = new HashMap<Integer, String>();
		Map<Integer, String> staticMethodClasses = new HashMap<Integer, String>();
		Map<Integer, String> methodClasses = new HashMap<Integer, String>();
		Map<Integer, String> classSubclasses = new HashMap<Integer, String>();
		// A second pass is needed because a Methodref may refer to Class and NameAndType entries
		// that appear later in the pool.
		for (int i = 1; i < count; i++) {
			if (tags[i] == CONSTANT_Class) {
				// Every Class entry naming a mapped JDK class is recorded, whatever its
				// constructor descriptors; only new instructions are later retargeted through it.
				String subclass = SUBCLASSES.get(utf8(utf8s, u2(bytes, offsets[i] + 1))); // name_index
				if (subclass != null) {
					classSubclasses.put(i, subclass);
				}
			} else if (tags[i] == CONSTANT_Methodref) {
				// checkIndex rejects out-of-range or wrongly tagged references before their
				// offsets are dereferenced.
				int classIndex = checkIndex(tags, u2(bytes, offsets[i] + 1), CONSTANT_Class); // class_index
				int nameAndTypeIndex = checkIndex(tags, u2(bytes, offsets[i] + 3), CONSTANT_NameAndType); // name_and_type_index
				String className = utf8(utf8s, u2(bytes, offsets[classIndex] + 1)); // name_index
				int nameIndex = u2(bytes, offsets[nameAndTypeIndex] + 1); // name_index
				String name = utf8(utf8s, nameIndex);
				String descriptor = utf8(utf8s, u2(bytes, offsets[nameAndTypeIndex] + 3)); // descriptor_index
				// Lookup key, e.g. java/io/File.exists()Z.
				String staticClassName = STATIC_METHODS.get(className + '.' + name + descriptor);
				if (staticClassName != null) {
					staticMethodNameIndexes.put(i, nameIndex);
					// The receiver becomes an explicit first parameter: File.exists()Z turns into
					// (Ljava/io/File;)Z, and the original method name index is reused.
					staticMethodDescriptors.put(i, "(L" + className + ';' + descriptor.substring(1));
					staticMethodClasses.put(i, staticClassName);
				} else if ("<init>".equals(name)
						&& SUBCLASSES.containsKey(className)
						&& SUBCLASS_CONSTRUCTORS.get(className).contains(descriptor)) {
					// Only the owner class changes, so <init> with the same descriptor is called
					// on the utility class.
					methodClasses.put(i, SUBCLASSES.get(className));
				} else if (REPLACED_STATIC_METHODS.containsKey(className + '.' + name + descriptor)) {
					methodClasses.put(i, REPLACED_STATIC_METHODS.get(className + '.' + name + descriptor));
				}
			}
		}
		// Nothing matched, so the original buffer is returned as is, without copying.
		if (staticMethodNameIndexes.isEmpty() && methodClasses.isEmpty() && classSubclasses.isEmpty()) {
			return classFile;
		}

		// Appended entries get indexes starting at the old constant_pool_count, the first free
		// slot.
		ConstantPoolAppender cp = new ConstantPoolAppender(count);
		Map<Integer, Integer> newMethodClassIndexes = new HashMap<Integer, Integer>();
		Map<Integer, Integer> newNameAndTypeIndexes = new HashMap<Integer, Integer>();
		// Redirected instance methods need both a new owner class and a new NameAndType carrying
		// the widened descriptor.
		for (Map.Entry<Integer, Integer> entry : staticMethodNameIndexes.entrySet()) {
			int methodRef = entry.getKey();
			newMethodClassIndexes.put(methodRef, cp.addClass(staticMethodClasses.get(methodRef)));
			newNameAndTypeIndexes.put(methodRef, cp.addNameAndType(entry.getValue(), staticMethodDescriptors.get(methodRef)));
		}
		// Constructors and replaced static methods only need a new owner class.
		for (Map.Entry<Integer, String> entry : methodClasses.entrySet()) {
			newMethodClassIndexes.put(entry.getKey(), cp.addClass(entry.getValue()));
		}
		Map<Integer, Integer> newClassIndexes = new HashMap<Integer, Integer>();
		for (Map.Entry<Integer, String> entry : classSubclasses.entrySet()) {
			newClassIndexes.put(entry.getKey(), cp.addClass(entry.getValue()));
		}

		byte[] newConstants = cp.toByteArray();
		// Result layout: original header and pool, then the new constants, then the rest of the
		// class unchanged.
		byte[] result = new byte[bytes.length + newConstants.length];
		System.arraycopy(bytes, 0, result, 0, constantPoolEnd);
		System.arraycopy(newConstants, 0, result, constantPoolEnd, newConstants.length);
		System.arraycopy(bytes, constantPoolEnd, result, constantPoolEnd + newConstants.length,
			bytes.length - constantPoolEnd);

		// constant_pool_count
		putU2(result, countOffset, cp.getCount());
		// constants
		for (Map.Entry<Integer, Integer> entry : newMethodClassIndexes.entrySet()) {
			// Pool entries lie before constantPoolEnd, so their offsets are the same in result as
			// in bytes.
			int offset = offsets[entry.getKey()];
			putU2(result, offset + 1, entry.getValue()); // class_index
			// Only redirected instance methods have a new NameAndType; the rest keep the original
			// name and descriptor.
			Integer nameAndTypeIndex = newNameAndTypeIndexes.get(entry.getKey());
			if (nameAndTypeIndex != null) {
				putU2(result, offset + 3, nameAndTypeIndex); // name_and_type_index
			}
		}
		// A method handle on a redirected instance method, such as File::exists, must call the
		// static replacement too.
		for (int i = 1; i < count; i++) {
			// The tag is followed by the one-byte reference_kind, so reference_index sits two
			// bytes after the tag.
			if (tags[i] == CONSTANT_MethodHandle && staticMethodNameIndexes.containsKey(u2(result, offsets[i] + 2))) {
				result[offsets[i] + 1] = REF_invokeStatic; // reference_kind
			}
		}

		// The rest of the class is scanned in result at its shifted position, so the code patches
		// below land in the returned array.
		Reader cr = new Reader(result);
		cr.pos = constantPoolEnd + newConstants.length;
		cr.u2(); // access_flags
		cr.u2(); // this_class
		cr.u2(); // super_class
		int interfacesCount = cr.u2(); // interfaces_count
		// Each interface entry is a u2 index.
		cr.pos += 2 * interfacesCount; // interfaces
		skipMembers(cr); // fields
		int methodsCount = cr.u2(); // methods_count
		for (int m = 0; m < methodsCount; m++) {
			cr.pos += 6; // access_flags, name_index, descriptor_index
			int attributesCount = cr.u2();
			for (int a = 0; a < attributesCount; a++) {
				int nameIndex = cr.u2();
				int length = cr.u4();
				// Taken from the attribute length, so exception tables and nested attributes
				// inside Code are skipped without being parsed.
				int attributeEnd = cr.pos + length;
				// utf8s holds only the original pool entries, which is enough because indexes were
				// not renumbered and no appended entry names an attribute.
				if ("Code".equals(utf8s[nameIndex])) {
					cr.pos += 4; // max_stack, max_locals
					int codeLength = cr.u4();
					// Patching in place works because each change swaps a 3-byte instruction or
					// operand for another of the same length, so branch offsets and code_length
					// stay valid.
					rewriteInstructions(result, cr.pos, codeLength, staticMethodNameIndexes.keySet(), newClassIndexes);
				}
				cr.pos = attributeEnd;
			}
		}
		return ByteBuffer.wrap(result);
	}

	private static int checkIndex(int[] tags, int index, int expectedTag) throws IOException {
		// Index 0 is never a valid entry, and the second slot of a Long or Double has tag 0, so
		// both are rejected.
		if (index <= 0 || index >= tags.length || tags[index] != expectedTag) {
			throw new IOException("Invalid constant pool index: " + index);
		}
		return index;
	}

	private static String utf8(String[] utf8s, int index) throws IOException {
		// A null slot means the index is not a Utf8 entry, so it is rejected like an out-of-range
		// index.
		if (index <= 0 || index >= utf8s.length || utf8s[index] == null) {
			throw new IOException("Invalid UTF-8 constant pool index: " + index);
		}
		return utf8s[index];
	}

	// Returns the size of the entry body after the tag, which rewrite adds to the reader's
	// position; Utf8 entries are also decoded into utf8s at the given index.
	private static int constantSize(Reader r, int tag, String[] utf8s, int index) throws IOException {
		switch (tag) {
		case CONSTANT_Utf8: // the reader already advances past the string
			int length = u2(r.bytes, r.pos);
			utf8s[index] = r.utf8(length);
			return 0;
		case 3: // Integer
		case 4: // Float
		case 9: // Fieldref
		case CONSTANT_Methodref:
		case 11: // InterfaceMethodref
		case CONSTANT_NameAndType:
		case 17: // CONSTANT_Dynamic
		case 18: // CONSTANT_InvokeDynamic
			return 4;
		case CONSTANT_Long:
		case CONSTANT_Double:
			return 8;
		case CONSTANT_Class:
		case 8: // String
		case 16: // MethodType
		case 19: // CONSTANT_Module
		case 20: // CONSTANT_Package
			return 2;
		case CONSTANT_MethodHandle:
			return 3;
		default:
			// Without a known size the following entries cannot be located, so the class is
			// rejected.
			throw new IOException("Unknown constant pool tag: " + tag);
		}
	}

	// Skips a field or method table: per member 6 bytes of flags, name and descriptor, then each
	// attribute by its u4 length.
	private static void skipMembers(Reader r) {
		int count = r.u2();
		for (int i = 0; i < count; i++) {
			r.pos += 6;
			int attributesCount = r.u2();
			for (int a = 0; a < attributesCount; a++) {
				r.u2();
				int length = r.u4();
				r.pos += length;
			}
		}
	}

	// Patches the code array of one method in place; staticMethodRefs holds Methodref indexes of
	// redirected instance methods and newClassIndexes maps old Class indexes to appended ones.
	private static void rewriteInstructions(
			byte[] code,
			int start,
			int length,
			Set<Integer> staticMethodRefs,
			Map<Integer, Integer> newClassIndexes) throws IOException {
		int end = start + length;
		int pc;
		// Stepping by instructionLength keeps operand bytes from being read as opcodes.
		for (pc = start; pc < end; pc += instructionLength(code, start, pc)) {
			int opcode = code[pc] & 0xff;
			if (opcode == INVOKEVIRTUAL || opcode == INVOKESPECIAL) {
				// The operand is the Methodref index, which now points to the static replacement,
				// so only the opcode changes.
				if (staticMethodRefs.contains(u2(code, pc + 1))) {
					code[pc] = (byte)INVOKESTATIC;
				}
			} else if (opcode == NEW) {
				// The operand is a Class index; a mapped JDK class is swapped for the appended
				// utility Class entry.
				Integer newClassIndex = newClassIndexes.get(u2(code, pc + 1));
				if (newClassIndex != null) {
					putU2(code, pc + 1, newClassIndex);
				}
			}
		}
		// If the last instruction overruns the code array, pc ends past end and the method is
		// rejected.
		if (pc != end) {
			throw new IOException("Invalid code length");
		}
	}

	// Returns the full length of the instruction at pc including operands; codeStart is needed
	// because switch padding is aligned relative to the start of the method's code.
	private static int instructionLength(byte[] code, int codeStart, int pc) throws IOException {
		int opcode = code[pc] & 0xff;
		// Opcodes 0 through 15 (nop, aconst_null and the constant-pushing instructions) have no
		// operands.
		if (opcode <= 15) {
			return 1;
		}

		switch (opcode) {
		case 16: // bipush
		case 18: // ldc
		case 169: // ret
		case 188: // newarray
			return 2;
		case 17: // sipush
		case 19: // ldc_w
		case 20: // ldc2_w
		case 132: // iinc
		case 178: // getstatic
		case 179: // putstatic
		case 180: // getfield
		case 181: // putfield
		case INVOKEVIRTUAL:
		case INVOKESPECIAL:
		case INVOKESTATIC:
		case NEW:
		case 189: // anewarray
		case 192: // checkcast
		case 193: // instanceof
		case 198: // ifnull
		case 199: // ifnonnull
			return 3;
		case 170: {// tableswitch
			// After the opcode and padding come default, low and high (4 bytes each), then one
			// 4-byte offset per value in low..high; at pc - codeStart = 5 with low 0 and high 2,
			// padding is 2, p - pc = 3, and the length is 3 + 12 + 12 = 27.
			int p = pc + 1 + padding(codeStart, pc);
			int low = s4(code, p + 4);
			int high = s4(code, p + 8);
			return p - pc + 12 + 4 * (high - low + 1);
		}
		case 171: { // lookupswitch
			// After the padding come default and npairs, then npairs match-offset pairs of 8 bytes
			// each.
			int p = pc + 1 + padding(codeStart, pc);
			int pairs = s4(code, p + 4);
			return p - pc + 8 + 8 * pairs;
		}
		case 185: // invokeinterface
		case 186: // invokedynamic
		case 200: // goto_w
		case 201: // jsr_w
			return 5;
		case 196: // wide
			// wide iinc carries a 2-byte index and a 2-byte constant, 6 bytes in all; other wide
			// forms carry only the 2-byte index, 4 bytes in all.
			return (code[pc + 1] & 0xff) == 132 ? 6 : 4;
		case 197: // multianewarray
			return 4;
		default:
			break;
		}

		// All ranges are inclusive
		// 21 - 25 = iload - aload (iload, lload, fload, dload, aload)
		// 54 - 58 = istore - astore (istore, lstore, fstore, dstore, astore)
		if (opcode >= 21 && opcode <= 25 || opcode >= 54 && opcode <= 58) {
			return 2;
		}

		// 153 - 168 = ifeq..jsr (ifeq, iflt, ..., jsr)
		if (opcode >= 153 && opcode <= 168) {
			return 3;
		}

		// 26 - 131 = iload_0..lxor (iload_0, iload_1, ..., lxor)
		// 133 - 152 = i2l..dcmpg (i2l, i2f, ..., fcmpg, dcmpl, dcmpg)
		// 172 - 177 = ireturn...return (ireturn, lreturn, freturn, dreturn, areturn, return)
		// 190 - 191 = arraylength, athrow
		// 194 - 195 = monitorenter, monitorexit
		if (opcode >= 26 && opcode <= 131 || opcode >= 133 && opcode <= 152
				|| opcode >= 172 && opcode <= 177 || opcode >= 190 && opcode <= 191
				|| opcode == 194 || opcode == 195) {
			return 1;
		}
		// Any other opcode leaves the instruction stream undecodable, so the class is rejected.
		throw new IOException("Invalid opcode: " + opcode);
	}

	private static int padding(int codeStart, int pc) {
		// Bytes needed so the operand after the opcode starts at a multiple of 4 from codeStart;
		// an opcode at offset 6 gives (4 - 7 % 4) % 4 = 1.
		return (4 - (pc - codeStart + 1) % 4) % 4;
	}

	// Big-endian unsigned 16-bit read.
	private static int u2(byte[] b, int offset) {
		return (b[offset] & 0xff) << 8 | b[offset + 1] & 0xff;
	}

	// Big-endian 32-bit read; the result is signed, so a value with the top bit set comes back
	// negative.
	private static int s4(byte[] b, int offset) {
		return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 |
				(b[offset + 2] & 0xff) << 8 | b[offset + 3] & 0xff;
	}

	// Keeps only the low 16 bits; an appended index above 0xffff implies a count above it, and
	// getCount throws before any such index is written.
	private static void putU2(byte[] b, int offset, int value) {
		b[offset] = (byte)(value >> 8);
		b[offset + 1] = (byte)value;
	}

	// Sequential cursor over a byte array; each read advances pos, and callers also move pos
	// directly to skip structures.
	private static final class Reader {
		final byte[] bytes;
		int pos;

		Reader(byte[] bytes) {
			this.bytes = bytes;
		}

		int u1() {
			return bytes[pos++] & 0xff;
		}

		int u2() {
			int value = RobotClassRewriter.u2(bytes, pos);
			pos += 2;
			return value;
		}

		int u4() {
			int value = s4(bytes, pos);
			pos += 4;
			return value;
		}

		String utf8(int length) throws IOException {
			// The stream covers the 2-byte length plus the string bytes; readUTF reads that prefix
			// and decodes modified UTF-8, the class file's Utf8 encoding.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, pos, 2 + length));
			String value = in.readUTF();
			pos += 2 + length;
			return value;
		}
	}

	// Collects constants to append after the existing pool, handing out consecutive indexes from
	// the starting count and reusing an entry it already added for the same value; it does not
	// search the original pool.
	private static final class ConstantPoolAppender {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(bytes);
		private final Map<String, Integer> utf8Indexes = new HashMap<String, Integer>();
		private final Map<String, Integer> classIndexes = new HashMap<String, Integer>();
		private final Map<String, Integer> nameAndTypeIndexes = new HashMap<String, Integer>();
		private int count;

		ConstantPoolAppender(int count) {
			this.count = count;
		}

		int getCount() throws IOException {
			// constant_pool_count is a u2, so a pool grown past 0xffff entries cannot be encoded.
			if (count > 0xffff) {
				throw new IOException("Constant pool is too large");
			}
			return count;
		}

		int addUtf8(String value) throws IOException {
			Integer index = utf8Indexes.get(value);
			if (index == null) {
				// The entry takes the current count and the pool grows by one.
				index = count++;
				out.writeByte(CONSTANT_Utf8);
				out.writeUTF(value);
				utf8Indexes.put(value, index);
			}
			return index;
		}

		int addClass(String internalName) throws IOException {
			Integer index = classIndexes.get(internalName);
			if (index == null) {
				// The name Utf8 is added first and takes the lower index; starting at count 40, a
				// new class gives Utf8 at 40 and Class at 41.
				int nameIndex = addUtf8(internalName);
				index = count++;
				out.writeByte(CONSTANT_Class);
				out.writeShort(nameIndex);
				classIndexes.put(internalName, index);
			}
			return index;
		}

		int addNameAndType(int nameIndex, String descriptor) throws IOException {
			// Joins the name index with the descriptor, e.g. 12(Ljava/io/File;)Z; the descriptors
			// rewrite passes start with '(', so different name indexes give different keys.
			String key = nameIndex + descriptor;
			Integer index = nameAndTypeIndexes.get(key);
			if (index == null) {
				int descriptorIndex = addUtf8(descriptor);
				index = count++;
				out.writeByte(CONSTANT_NameAndType);
				out.writeShort(nameIndex);
				out.writeShort(descriptorIndex);
				nameAndTypeIndexes.put(key, index);
			}
			return index;
		}

		byte[] toByteArray() throws IOException {
			// Flushes the DataOutputStream so every written entry reaches the byte array.
			out.flush();
			return bytes.toByteArray();
		}
	}
}

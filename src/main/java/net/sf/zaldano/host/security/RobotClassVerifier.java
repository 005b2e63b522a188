package net.sf.zaldano.host.security;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks whether a robot class file is allowed to be used in Robocode.
 */
public final class RobotClassVerifier {

	/**
	 * The set of packages that robot classes are allowed to use by default.
	 * This is the main list used by the verifier, which decides whether the robot
	 * is allowed to use a class based on its package.
	 */
	private static final Set<String> ALLOWED_PACKAGES = new HashSet<>(Arrays.asList(
			"java/lang",
			"java/lang/annotation",
			"java/lang/ref",
			"java/lang/reflect",
			"java/util",
			"java/util/concurrent",
			"java/util/concurrent/atomic",
			"java/util/concurrent/locks",
			"java/util/function",
			"java/util/random",
			"java/util/regex",
			"java/util/stream",
			"java/util/zip",
			"java/io",
			"java/math",
			"java/nio",
			"java/nio/charset",
			"java/text",
			"java/time",
			"java/time/chrono",
			"java/time/format",
			"java/time/temporal",
			"java/awt/event",
			"java/awt/font",
			"java/awt/geom",
			"java/awt/image",
			"kotlin",
			"kotlin/annotation",
			"kotlin/collections",
			"kotlin/comparisons",
			"kotlin/concurrent",
			"kotlin/contracts",
			"kotlin/coroutines",
			"kotlin/coroutines/intrinsics",
			"kotlin/coroutines/jvm/internal",
			"kotlin/enums",
			"kotlin/internal",
			"kotlin/io",
			"kotlin/jvm",
			"kotlin/jvm/functions",
			"kotlin/jvm/internal",
			"kotlin/jvm/internal/markers",
			"kotlin/math",
			"kotlin/properties",
			"kotlin/random",
			"kotlin/ranges",
			"kotlin/reflect",
			"kotlin/sequences",
			"kotlin/text",
			"kotlin/time"
	));

	/**
	 * The set of additional classes outside the allowed packages that robot classes
	 * are allowed to use.
	 */
	private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
			"java/awt/AlphaComposite",
			"java/awt/BasicStroke",
			"java/awt/Color",
			"java/awt/Composite",
			"java/awt/Dimension",
			"java/awt/Font",
			"java/awt/FontMetrics",
			"java/awt/GradientPaint",
			"java/awt/Graphics",
			"java/awt/Graphics2D",
			"java/awt/Image",
			"java/awt/Insets",
			"java/awt/LinearGradientPaint",
			"java/awt/MultipleGradientPaint",
			"java/awt/Paint",
			"java/awt/Point",
			"java/awt/Polygon",
			"java/awt/RadialGradientPaint",
			"java/awt/Rectangle",
			"java/awt/RenderingHints",
			"java/awt/RenderingHints$Key",
			"java/awt/Shape",
			"java/awt/Stroke",
			"java/awt/Transparency",
			"java/lang/invoke/SerializedLambda"
	));

	/**
	 * The set of classes that robot classes are not allowed to use,
	 * overriding the allowed packages and the allowed classes.
	 * Static methods and fields as well as constructors of these classes
	 * are not allowed either.
	 */
	private static final Set<String> DENIED_CLASSES = new HashSet<>(Arrays.asList(
			"java/lang/ClassLoader",
			"java/lang/Compiler",
			"java/lang/Module",
			"java/lang/ModuleLayer",
			"java/lang/ModuleLayer$Controller",
			"java/lang/Process",
			"java/lang/ProcessBuilder",
			"java/lang/ProcessBuilder$Redirect",
			"java/lang/ProcessHandle",
			"java/lang/ProcessHandle$Info",
			"java/lang/SecurityManager",
			"java/lang/Thread$Builder$OfVirtual",
			"java/lang/ThreadGroup",
			"java/lang/reflect/Proxy",
			"java/io/FileOutputStream",
			"java/io/FileWriter",
			"java/io/RandomAccessFile",
			"java/util/ServiceLoader"
	));

	/**
	 * The set of prefixes of classes that robot classes are not allowed to use,
	 * overriding the allowed packages and the allowed classes.
	 */
	private static final String[] DENIED_CLASS_PREFIXES = {
			"kotlin/io/FilesKt",
	};

	/**
	 * The set of members (matching whole names only) that robot classes
	 * are not allowed to use, overriding the allowed packages and the allowed classes.
	 * Such members can be for example static fields and static methods.
	 */
	private static final Set<String> DENIED_MEMBERS = new HashSet<>(Arrays.asList(
			"java/lang/Class.getClassLoader",
			"java/lang/Class.getModule",
			"java/lang/Class.getProtectionDomain",
			"java/lang/Class.newInstance",
			"java/lang/reflect/AccessibleObject.setAccessible",
			"java/lang/reflect/AccessibleObject.trySetAccessible",
			"java/lang/reflect/Constructor.newInstance",
			"java/lang/reflect/Constructor.setAccessible",
			"java/lang/reflect/Executable.setAccessible",
			"java/lang/reflect/Field.get",
			"java/lang/reflect/Field.getBoolean",
			"java/lang/reflect/Field.getByte",
			"java/lang/reflect/Field.getChar",
			"java/lang/reflect/Field.getDouble",
			"java/lang/reflect/Field.getFloat",
			"java/lang/reflect/Field.getInt",
			"java/lang/reflect/Field.getLong",
			"java/lang/reflect/Field.getShort",
			"java/lang/reflect/Field.set",
			"java/lang/reflect/Field.setAccessible",
			"java/lang/reflect/Field.setBoolean",
			"java/lang/reflect/Field.setByte",
			"java/lang/reflect/Field.setChar",
			"java/lang/reflect/Field.setDouble",
			"java/lang/reflect/Field.setFloat",
			"java/lang/reflect/Field.setInt",
			"java/lang/reflect/Field.setLong",
			"java/lang/reflect/Field.setShort",
			"java/lang/reflect/Method.invoke",
			"java/lang/reflect/Method.setAccessible",
			"java/lang/Runtime.addShutdownHook",
			"java/lang/Runtime.exec",
			"java/lang/Runtime.exit",
			"java/lang/Runtime.halt",
			"java/lang/Runtime.load",
			"java/lang/Runtime.loadLibrary",
			"java/lang/Runtime.removeShutdownHook",
			"java/lang/System.exit",
			"java/lang/System.inheritedChannel",
			"java/lang/System.load",
			"java/lang/System.loadLibrary",
			"java/lang/System.clearProperty",
			"java/lang/System.getProperties",
			"java/lang/System.setErr",
			"java/lang/System.setIn",
			"java/lang/System.setOut",
			"java/lang/System.setProperties",
			"java/lang/System.setProperty",
			"java/lang/System.setSecurityManager",
			"java/lang/Thread.enumerate",
			"java/lang/Thread.getAllStackTraces",
			"java/lang/Thread.getContextClassLoader",
			"java/lang/Thread.ofVirtual",
			"java/lang/Thread.resume",
			"java/lang/Thread.setContextClassLoader",
			"java/lang/Thread.setDefaultUncaughtExceptionHandler",
			"java/lang/Thread.startVirtualThread",
			"java/lang/Thread.stop",
			"java/lang/Thread.suspend",
			"java/util/concurrent/Executors.newVirtualThreadPerTaskExecutor",
			"java/io/File.canExecute",
			"java/io/File.canRead",
			"java/io/File.canWrite",
			"java/io/File.createNewFile",
			"java/io/File.createTempFile",
			"java/io/File.delete",
			"java/io/File.deleteOnExit",
			"java/io/File.exists",
			"java/io/File.isDirectory",
			"java/io/File.isFile",
			"java/io/File.isHidden",
			"java/io/File.lastModified",
			"java/io/File.length",
			"java/io/File.list",
			"java/io/File.listFiles",
			"java/io/File.mkdir",
			"java/io/File.mkdirs",
			"java/io/File.renameTo",
			"java/io/File.setExecutable",
			"java/io/File.setLastModified",
			"java/io/File.setReadOnly",
			"java/io/File.setReadable",
			"java/io/File.setWritable"
	));

	/**
	 * The set of classes that robot classes are not allowed to extend.
	 */
	private static final Set<String> FINAL_CLASSES = RobotClassRewriter.SUBCLASSES.keySet();

	/**
	 * The set of prefixes of members (including descriptor) that robot classes
	 * are not allowed to use, overriding the allowed packages and the allowed classes.
	 */
	private static final String[] DENIED_MEMBER_PREFIXES = {
			"java/lang/Class.forName(Ljava/lang/String;ZLjava/lang/ClassLoader;",
			"java/lang/Class.forName(Ljava/lang/Module;",
			"java/io/PrintStream.<init>(Ljava/lang/String;",
			"java/io/PrintStream.<init>(Ljava/io/File;",
			"java/io/PrintWriter.<init>(Ljava/lang/String;",
			"java/io/PrintWriter.<init>(Ljava/io/File;",
			"java/util/Formatter.<init>(Ljava/lang/String;",
			"java/util/Formatter.<init>(Ljava/io/File;",
			"java/util/Scanner.<init>(Ljava/io/File;",
			"java/util/Scanner.<init>(Ljava/nio/file/Path;",
			"java/util/zip/ZipFile.<init>",
			"java/awt/Font.createFont(ILjava/io/File;",
			"java/io/FileInputStream.<init>",
			"java/io/FileReader.<init>",
			"java/io/ObjectInputStream.<init>",
	};

	/**
	 * The set of members (matching whole names only) that robot classes are still allowed
	 * to use even when denied by {@link #DENIED_MEMBERS} or {@link #DENIED_MEMBER_PREFIXES}.
	 * Such members can be for example static fields and static methods.
	 */
	private static final Set<String> ALLOWED_MEMBERS = new HashSet<>(Arrays.asList(
			"java/lang/invoke/LambdaMetafactory.metafactory",
			"java/lang/invoke/LambdaMetafactory.altMetafactory",
			"java/lang/invoke/StringConcatFactory.makeConcat",
			"java/lang/invoke/StringConcatFactory.makeConcatWithConstants",
			"java/lang/runtime/ObjectMethods.bootstrap",
			"java/lang/runtime/SwitchBootstraps.enumSwitch",
			"java/lang/runtime/SwitchBootstraps.typeSwitch"
	));

	/**
	 * Internal name prefix for Robocode API classes.
	 */
	private static final String ROBOCODE_API_PREFIX = "robocode/";

	/**
	 * Internal name prefix of Robocode control classes.
	 * They are available in the host classpath but are not allowed for robots.
	 */
	private static final String ROBOCODE_CONTROL_PREFIX = "robocode/control/";

	/**
	 * Since special verification is relatively expensive, we use a global static cache.
	 */
	private static final Map<String, Boolean> deniedHostMemberCache = new ConcurrentHashMap<>();

	/**
	 * Source for the loaded robot class files.
	 * This is the only way the verifier can load a class file.
	 */
	private final RobotClassProvider robotClassProvider;

	/**
	 * ClassLoader for loading classes of the host.
	 */
	private final ClassLoader hostClassLoader;

	/**
	 * Caches for robot class lookups and their nearest host ancestors.
	 */
	private final Map<String, Boolean> isRobotClassCache = new HashMap<>();
	/**
	 * Keyed by robot class name. A value holds the first non-robot classes found on each
	 * superclass and interface path.
	 */
	private final Map<String, Set<String>> hostAncestorsCache = new HashMap<>();


	/**
	 * Used to verify the class files of robots.
	 * @param robotClassProvider a way to access robot class files safely
	 * @param hostClassLoader    the robocode class loader
	 */
	public RobotClassVerifier(RobotClassProvider robotClassProvider, ClassLoader hostClassLoader) {
		this.robotClassProvider = robotClassProvider;
		this.hostClassLoader = hostClassLoader;
	}

	/**
	 * Parses the given class file and throws a {@link SecurityException} if it is not allowed.
	 * @param classFile the class file.
	 */
	public void verify(ByteBuffer classFile) {
		ClassFile cf;
		try {
			cf = ClassFile.parse(classFile);
		} catch (IOException e) {
			throw new SecurityException("Invalid class file: " + e.getMessage());
		}

		// Check super class and interfaces
		if (cf.superName != null) {
			// superName is null only for a class file with no superclass.
			checkClassAllowed(cf.thisName, cf.superName);

			// Check if the super class is allowed to be extended
			if (FINAL_CLASSES.contains(cf.superName)) {
				throw new SecurityException(cf.thisName.replace('/', '.') + " is not allowed to extend " + cf.superName.replace('/', '.'));
			}
		}
		for (String interfaceName : cf.interfaceNames) {
			checkClassAllowed(cf.thisName, interfaceName);
		}

		// Check members
		for (MemberRef ref : cf.memberRefs) {
			// Every field and method reference in the constant pool is checked, whether or not any
			// code uses it.
			checkMemberAllowed(cf.thisName, ref);
		}
	}

	/**
	 * Checks whether the class is allowed to use the given class (including package).
	 */
	private void checkClassAllowed(String className, String usedClass) {
		// Classes from the robot jar are always allowed. Anything else must pass the host package
		// and class filters.
		if (!isRobotClass(usedClass) && !isAllowedHostClass(usedClass)) {
			throw new SecurityException(className.replace('/', '.') + " is not allowed to use " + usedClass.replace('/', '.'));
		}
	}

	/**
	 * Checks whether the class is allowed to use the given member (method or field).
	 */
	private void checkMemberAllowed(String className, MemberRef ref) {
		// A reference through a robot class can resolve to a member it inherits from a host class.
		// For example, robot class A extends Thread, and a call to A.stop reaches Thread.stop.
		// Each nearest host ancestor is therefore checked.
		if (isRobotClass(ref.owner)) {
			// Check whether denied by any host ancestors of the robot class
			for (String hostClass : getNearestHostAncestors(ref.owner)) {
				if (isDeniedHostMember(hostClass, ref)) {
					throw notAllowed(className, hostClass, ref);
				}
			}
			return;
		}

		// This test comes before the class test, so members such as LambdaMetafactory.metafactory
		// pass even though java/lang/invoke is not an allowed package.
		if (ALLOWED_MEMBERS.contains(ref.owner + '.' + ref.name)) {
			// Explicitly allowed
			return;
		}
		if (!isAllowedHostClass(ref.owner) || isDeniedHostMember(ref.owner, ref)) {
			// Class not allowed or member denied
			throw notAllowed(className, ref.owner, ref);
		}
	}

	/**
	 * Creates an exception that indicates that a member is not allowed to be used.
	 */
	private static SecurityException notAllowed(String className, String usedClass, MemberRef ref) {
		return new SecurityException(className.replace('/', '.') + " is not allowed to use " + usedClass.replace('/', '.') + '.' + ref.name);
	}

	/**
	 * Synchronized because both caches are plain HashMaps.
	 */
	private synchronized boolean isRobotClass(String internalName) {
		// Arrays are not robot classes
		if (internalName.startsWith("[")) {
			// Array types are never looked up in the robot jar. isAllowedHostClass accepts them.
			return false;
		}

		Boolean isRobotClass = isRobotClassCache.get(internalName);
		if (isRobotClass == null) {
			// Negative results are cached too. A name missing from the robot jar is treated as a
			// host class from then on.
			isRobotClass = robotClassProvider.getRobotClassFile(internalName) != null;
			isRobotClassCache.put(internalName, isRobotClass);
		}
		return isRobotClass;
	}

	/**
	 * The class {@code X} is an "ancestor" of the robot class when:
	 * <ul>
	 * <li> {@code X} is the robot class itself.
	 * <li> {@code X} is a superclass of the robot class.
	 * <li> {@code X} is an interface implemented by the robot class.
	 * </ul>
	 * This method returns the nearest host classes among those.
	 *
	 * @param robotClass the robot class whose hierarchy is to be analyzed.
	 */
	private synchronized Set<String> getNearestHostAncestors(String robotClass) {
		Set<String> hostAncestors = hostAncestorsCache.get(robotClass);
		if (hostAncestors == null) {
			hostAncestors = findNearestHostAncestors(robotClass);
			hostAncestorsCache.put(robotClass, hostAncestors);
		}
		return hostAncestors;
	}

	private Set<String> findNearestHostAncestors(String robotClass) {
		Set<String> hostAncestors = new HashSet<>();
		Set<String> visited = new HashSet<>();
		Deque<String> queue = new ArrayDeque<>();
		queue.add(robotClass);
		while (!queue.isEmpty()) {
			String name = queue.poll();
			// Guards against revisiting classes reached through several paths, such as shared
			// interfaces, and against cyclic robot hierarchies.
			if (!visited.add(name)) {
				// Already visited
				continue;
			}

			// Read if a robot class file
			ByteBuffer classFile = robotClassProvider.getRobotClassFile(name);
			// The first non-robot class on each path is recorded and not expanded. Its own
			// hierarchy is searched later by isDeniedInClassHierarchy.
			if (classFile == null) {
				hostAncestors.add(name);
				continue;
			}

			ClassFile cf;
			try {
				cf = ClassFile.parse(classFile);
			} catch (IOException e) {
				// An unreadable robot ancestor fails the whole verification rather than being
				// treated as a host class.
				throw new SecurityException("Invalid class file for " + name.replace('/', '.') + ": " + e.getMessage());
			}

			if (cf.superName != null) {
				queue.add(cf.superName);
			}
			queue.addAll(cf.interfaceNames);
		}
		return hostAncestors;
	}

	/**
	 * Returns whether the given host member can be used by robots.
	 * Explicitly allowed members are allowed,
	 * explicitly denied members and members of denied classes are denied.
	 * It does not check class hierarchies.
	 *
	 * @param internalClassName the name of the class that declares the member.
	 * @param name              the name of the member.
	 * @param descriptor        the descriptor of the member.
	 * @param isField           whether the member is a field (a method otherwise).
	 * @return true if the member can be used, false otherwise.
	 */
	public static boolean isHostMemberAllowed(String internalClassName, String name, String descriptor, boolean isField) {
		// Unlike the instance checks, this does not look at class hierarchies, and it needs no
		// verifier instance.
		if (ALLOWED_MEMBERS.contains(internalClassName + '.' + name)) {
			return true;
		}
		return isAllowedHostClass(internalClassName) && !isDeniedMember(internalClassName, new MemberRef(internalClassName, name, descriptor, isField));
	}

	/**
	 * Returns whether the given host class can be used by robots.
	 * This method only checks the packages and the filters, but not any members.
	 *
	 * @param internalName the name of the class.
	 * @return true if the class can be used, false otherwise.
	 */
	private static boolean isAllowedHostClass(String internalName) {
		if (internalName.startsWith("[")) {
			// Array
			return true;
		}
		// All robocode/ names are decided here, before the allowed and denied sets. Everything
		// under robocode/control/ is refused.
		if (internalName.startsWith(ROBOCODE_API_PREFIX)) {
			return !internalName.startsWith(ROBOCODE_CONTROL_PREFIX);
		}
		// Order matters. A name in ALLOWED_CLASSES returns before DENIED_CLASSES and
		// DENIED_CLASS_PREFIXES are consulted.
		if (ALLOWED_CLASSES.contains(internalName)) {
			return true;
		}
		if (DENIED_CLASSES.contains(internalName)) {
			return false;
		}
		for (String prefix : DENIED_CLASS_PREFIXES) {
			if (internalName.startsWith(prefix)) {
				return false;
			}
		}
		int lastSlash = internalName.lastIndexOf('/');
		// Only the exact package counts, not its subpackages. For example, java/awt/Color has
		// package java/awt, which is not listed, so it passes only through ALLOWED_CLASSES. A name
		// without a slash, in the default package, is never allowed.
		return lastSlash > 0 && ALLOWED_PACKAGES.contains(internalName.substring(0, lastSlash));
	}

	/**
	 * Returns whether the given host member is denied for robots, either because
	 * its class is denied or because the member itself is denied.
	 * It does not check class hierarchies.
	 *
	 * @param internalClassName the name of the class that declares the member.
	 * @param ref               the reference of the member.
	 * @return true if the member is denied, false otherwise.
	 */
	private static boolean isDeniedMember(String internalClassName, MemberRef ref) {
		if (DENIED_CLASSES.contains(internalClassName)) {
			return true;
		}
		for (String prefix : DENIED_CLASS_PREFIXES) {
			if (internalClassName.startsWith(prefix)) {
				return true;
			}
		}
		// Matches on owner and name only, so every overload of a listed method is denied.
		if (DENIED_MEMBERS.contains(internalClassName + '.' + ref.name)) {
			return true;
		}
		// Prefixes include the descriptor, so only some overloads are denied. For example,
		// java/io/PrintStream.<init>(Ljava/lang/String; covers constructors taking a file name
		// first, while PrintStream(OutputStream) still passes.
		String member = internalClassName + '.' + ref.name + ref.descriptor;
		for (String prefix : DENIED_MEMBER_PREFIXES) {
			if (member.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the given host member is denied for robots, either directly
	 * or because a class in the hierarchy of the host class declares it and denies it.
	 *
	 * @return true if the member is denied.
	 */
	private boolean isDeniedHostMember(String internalClassName, MemberRef ref) {
		if (isDeniedMember(internalClassName, ref)) {
			return true;
		}
		// Constructors and static initializers are not inherited, so no hierarchy lookup is needed
		// for them.
		if (ref.name.equals("<init>") || ref.name.equals("<clinit>")) {
			// Constructors are not inherited
			return false;
		}

		// Check if the member is denied by the class hierarchy
		String key = internalClassName + '.' + ref.name + (ref.isField ? "" : "()");
		// Static and concurrent, so it is shared by all verifier instances and threads.
		Boolean denied = deniedHostMemberCache.get(key);
		if (denied == null) {
			// Loading and reflecting on host classes is checked against this class's own
			// permissions, not those of callers further up the stack.
			denied = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
				return isDeniedInClassHierarchy(internalClassName, ref);
			});
			deniedHostMemberCache.put(key, denied);
		}
		return denied;
	}

	private boolean isDeniedInClassHierarchy(String internalClassName, MemberRef ref) {
		Class<?> type;
		try {
			// initialize is false so that no static initializer of the host class runs during
			// verification.
			type = Class.forName(internalClassName.replace('/', '.'), false, hostClassLoader);
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded is not denied through its hierarchy. The direct list
			// checks in isDeniedMember have already run.
			return false;
		} catch (LinkageError e) {
			return false;
		}

		Set<Class<?>> visited = new HashSet<>();
		Deque<Class<?>> queue = new ArrayDeque<>();
		queue.add(type);
		while (!queue.isEmpty()) {
			Class<?> c = queue.poll();
			if (!visited.add(c)) {
				// Already visited
				continue;
			}

			// Check if the member is overridden
			if (declaresMember(c, ref)) {
				// The class that declares the name is checked under its own name. For example,
				// X.stop, with X extending Thread, reaches Thread, which declares stop, and
				// "java/lang/Thread.stop" is denied.
				if (isDeniedMember(c.getName().replace('.', '/'), ref)) {
					return true;
				}
				// This member is an override and is not denied
			}

			if (c.getSuperclass() != null) {
				queue.add(c.getSuperclass());
			}
			queue.addAll(Arrays.asList(c.getInterfaces()));
		}
		return false;
	}

	/**
	 * Returns whether the given class declares the given member.
	 * Does not check super classes or interfaces.
	 */
	private static boolean declaresMember(Class<?> c, MemberRef ref) {
		try {
			if (ref.isField) {
				for (Field field: c.getDeclaredFields()) {
					if (field.getName().equals(ref.name)) {
						return true;
					}
				}
				return false;
			}
			for (Method method: c.getDeclaredMethods()) {
				if (method.getName().equals(ref.name)) {
					return true;
				}
			}
			return false;
		} catch (LinkageError e) {
			// If the members cannot be listed, the class is treated as declaring the member, so
			// the deny check still runs on it.
			return true;
		}
	}

	/**
	 * Returning null marks a name as a host class for every check in the verifier.
	 */
	public interface RobotClassProvider {
		/**
		 * Returns the buffer containing the bytes of the class file of the given class
		 * which is also located in the robot jar file.
		 *
		 * @param internalName the binary name of the robot class in internal format.
		 * @return a buffer containing the bytes of the class file,
		 * or null if no such class file exists in the robot jar file.
		 */
		ByteBuffer getRobotClassFile(String internalName);
	}

	/**
	 * owner is the class named in the reference, not necessarily the class that declares the
	 * member. isField is true only for Fieldref entries.
	 */
	private final static class MemberRef {
		final String owner;
		final String name;
		final String descriptor;
		final boolean isField;

		MemberRef(String owner, String name, String descriptor, boolean isField) {
			this.owner = owner;
			this.name = name;
			this.descriptor = descriptor;
			this.isField = isField;
		}
	}

	/**
	 * Holds only the class header names and the member references taken from the constant pool.
	 */
	private final static class ClassFile {
		String thisName;
		String superName;
		final List<String> interfaceNames = new ArrayList<>();
		final List<MemberRef> memberRefs = new ArrayList<>();

		private final static int CONSTANT_Utf8 = 1,
				CONSTANT_Integer = 3,
				CONSTANT_Float = 4,
				CONSTANT_Long = 5,
				CONSTANT_Double = 6,
				CONSTANT_Class = 7,
				CONSTANT_String = 8,
				CONSTANT_Fieldref = 9,
				CONSTANT_Methodref = 10,
				CONSTANT_InterfaceMethodref = 11,
				CONSTANT_NameAndType = 12,
				CONSTANT_MethodHandle = 15,
				CONSTANT_MethodType = 16,
				CONSTANT_Dynamic = 17,
				CONSTANT_InvokeDynamic = 18,
				CONSTANT_Module = 19,
				CONSTANT_Package = 20;

		static ClassFile parse(ByteBuffer classFile) throws IOException {
			// Reads the backing array directly, so the buffer must be array-backed. The length
			// passed is the buffer's limit.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile.array(), classFile.arrayOffset(), classFile.limit()));
			if (in.readInt() != 0xCAFEBABE) {
				throw new IOException("Not a class file");
			}
			in.readUnsignedShort(); // minor version
			in.readUnsignedShort(); // major version

			// Read constant pool
			int count = in.readUnsignedShort();
			int[] tags = new int[count];
			String[] utf8s = new String[count];
			int[] index1 = new int[count];
			int[] index2 = new int[count];
			// Pool index 0 is unused, and count is one more than the number of entries.
			for (int i = 1; i < count; i++) {
				int tag = in.readUnsignedByte();
				tags[i] = tag;
				switch (tag) {
					case CONSTANT_Utf8:
						utf8s[i] = in.readUTF();
						break;
					case CONSTANT_Integer:
					case CONSTANT_Float:
						in.readInt();
						break;
					case CONSTANT_Long:
					case CONSTANT_Double:
						in.readLong();
						// Long and Double entries take two constant pool slots, so the next index
						// is skipped. Its tag stays 0, and any reference to it is rejected as
						// invalid.
						i++;
						break;
					case CONSTANT_Class:
					case CONSTANT_String:
					case CONSTANT_MethodType:
					case CONSTANT_Module:
					case CONSTANT_Package:
						index1[i] = in.readUnsignedShort();
						break;
					case CONSTANT_Fieldref:
					case CONSTANT_Methodref:
					case CONSTANT_InterfaceMethodref:
					case CONSTANT_NameAndType:
					case CONSTANT_Dynamic:
					case CONSTANT_InvokeDynamic:
						index1[i] = in.readUnsignedShort();
						index2[i] = in.readUnsignedShort();
						break;
					case CONSTANT_MethodHandle:
						// A MethodHandle entry starts with a one-byte reference kind, followed by
						// a two-byte reference index.
						index1[i] = in.readUnsignedByte();
						index2[i] = in.readUnsignedShort();
						break;
					// The size of an unknown entry cannot be known, so parsing cannot go on safely
					// past it.
					default:
						throw new IOException("Unknown constant pool tag: " + tag);
				}
			}

			ClassFile cf = new ClassFile();
			// Member references are resolved only after the whole pool is read, because entries
			// may point to later indices.
			for (int i = 1; i < count; i++) {
				int tag = tags[i];
				if (tag == CONSTANT_Fieldref || tag == CONSTANT_Methodref || tag == CONSTANT_InterfaceMethodref) {
					String owner = className(tags, utf8s, index1, index1[i]);
					int nameAndType = index2[i];
					// Indices come from untrusted bytes. They are range- and tag-checked here, and
					// in className and utf8, so a bad index ends as an IOException rather than an
					// array error or a null name.
					if (nameAndType <= 0 || nameAndType >= tags.length || tags[nameAndType] != CONSTANT_NameAndType) {
						throw new IOException("Invalid member reference");
					}
					String name = utf8(tags, utf8s, index1[nameAndType]);
					String descriptor = utf8(tags, utf8s, index2[nameAndType]);
					cf.memberRefs.add(new MemberRef(owner, name, descriptor, tag == CONSTANT_Fieldref));
				}
			}
			// Nothing after the interfaces is read. Every class and member the code uses must
			// appear in the constant pool, which has already been collected.
			in.readUnsignedShort(); // access_flags
			cf.thisName = className(tags, utf8s, index1, in.readUnsignedShort());
			int superIndex = in.readUnsignedShort();
			// A zero super index means there is no superclass. verify then skips the superclass
			// checks.
			cf.superName = superIndex == 0 ? null : className(tags, utf8s, index1, superIndex);
			int interfacesCount = in.readUnsignedShort();
			for (int i = 0; i < interfacesCount; i++) {
				cf.interfaceNames.add(className(tags, utf8s, index1, in.readUnsignedShort()));
			}
			return cf;
		}

		private static String className(int[] tags, String[] utf8s, int[] index1, int index) throws IOException {
			if (index > 0 && index < tags.length && tags[index] == CONSTANT_Class) {
				return utf8(tags, utf8s, index1[index]);
			}
			throw new IOException("Invalid class reference");
		}

		private static String utf8(int[] tags, String[] utf8s, int index) throws IOException {
			if (index > 0 && index < tags.length && tags[index] == CONSTANT_Utf8) {
				return utf8s[index];
			}
			throw new IOException("Invalid UTF-8 reference");
		}
	}
}

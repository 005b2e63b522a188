/*
 * Static wrappers for reflective access that run a member check before they delegate to the real
 * reflection call. Each check turns the member into the form the class verifier works with: the
 * declaring class's internal name, the member name and a JVM descriptor. A class that a robot
 * loader defined is let through, and RobotClassVerifier.isHostMemberAllowed decides everything
 * else. setAccessible skips the verifier and allows only robot members. A refusal is a
 * SecurityException that names the class and the member.
 */
package robocode.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import net.sf.zaldano.host.security.RobotClassLoader;
import net.sf.zaldano.host.security.RobotClassVerifier;

/**
 * Sandbox for the reflection methods that robots call. The rewriter turns each such call into a call
 * of the static method of the same name here, with the receiver as the first parameter. A member of
 * the robot's own classes always passes. A host member passes only when
 * {@link RobotClassVerifier#isHostMemberAllowed} allows it, and never for {@code setAccessible}.
 */
public final class RobotReflection {

	// This class only has static members, so it is never instantiated.
	private RobotReflection() {}

	/** Checked {@link Class#newInstance()}. */
	@SuppressWarnings("deprecation")
	public static Object newInstance(Class<?> type) throws InstantiationException, IllegalAccessException {
		// Class.newInstance runs the no-argument constructor, so it is checked as the member
		// <init> with descriptor ()V.
		checkMember(type, "<init>", "()V", false);
		return type.newInstance();
	}

	/** Checked {@link Method#invoke(Object, Object...)}. */
	public static Object invoke(Method method, Object obj, Object[] args) throws IllegalAccessException, InvocationTargetException {
		// The descriptor is rebuilt from the Method: for String.length it is ()I, and for
		// System.exit it is (I)V, which the verifier refuses.
		checkMember(method.getDeclaringClass(), method.getName(),
				MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString(), false);
		// The check uses the declaring class, so a public method that a robot class inherits from
		// a host class is judged under the host class.
		return method.invoke(obj, args);
	}

	/** Checked {@link Constructor#newInstance(Object...)}. */
	public static Object newInstance(Constructor<?> constructor, Object[] args)
			throws InstantiationException, IllegalAccessException, InvocationTargetException {
		// A constructor's descriptor always ends in V, so a constructor that takes a String
		// becomes (Ljava/lang/String;)V.
		checkMember(constructor.getDeclaringClass(), "<init>",
				MethodType.methodType(void.class, constructor.getParameterTypes()).toMethodDescriptorString(), false);
		return constructor.newInstance(args);
	}

	/** {@link AccessibleObject#setAccessible(boolean)}, for the robot's own members only. */
	public static void setAccessible(AccessibleObject object, boolean flag) {
		// Method, Constructor and Field all implement Member, so the cast gives getDeclaringClass
		// for every object the overloads pass in.
		Member member = (Member) object;
		// The verifier is not asked here: making a host member accessible is refused even where
		// reading it would be allowed.
		if (!isRobotClass(member.getDeclaringClass())) {
			throw notAllowed(member.getDeclaringClass(), member.getName());
		}
		object.setAccessible(flag);
	}

	/** {@link Executable#setAccessible(boolean)}, for the robot's own members only. */
	public static void setAccessible(Executable executable, boolean flag) {
		// Each typed overload casts up to AccessibleObject, so every receiver type shares the one
		// rule above.
		setAccessible((AccessibleObject) executable, flag);
	}

	/** {@link Method#setAccessible(boolean)}, for the robot's own methods only. */
	public static void setAccessible(Method method, boolean flag) {
		setAccessible((AccessibleObject) method, flag);
	}

	/** {@link Constructor#setAccessible(boolean)}, for the robot's own constructors only. */
	public static void setAccessible(Constructor<?> constructor, boolean flag) {
		setAccessible((AccessibleObject) constructor, flag);
	}

	/** {@link Field#setAccessible(boolean)}, for the robot's own fields only. */
	public static void setAccessible(Field field, boolean flag) {
		setAccessible((AccessibleObject) field, flag);
	}

	/** Checked {@link Field#get(Object)}. */
	public static Object get(Field field, Object obj) throws IllegalAccessException {
		// All field reads and writes share checkField; the check ignores obj, so static and
		// instance fields follow the same rule.
		return checkField(field).get(obj);
	}

	/** Checked {@link Field#getBoolean(Object)}. */
	public static boolean getBoolean(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getBoolean(obj);
	}

	/** Checked {@link Field#getByte(Object)}. */
	public static byte getByte(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getByte(obj);
	}

	/** Checked {@link Field#getChar(Object)}. */
	public static char getChar(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getChar(obj);
	}

	/** Checked {@link Field#getShort(Object)}. */
	public static short getShort(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getShort(obj);
	}

	/** Checked {@link Field#getInt(Object)}. */
	public static int getInt(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getInt(obj);
	}

	/** Checked {@link Field#getLong(Object)}. */
	public static long getLong(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getLong(obj);
	}

	/** Checked {@link Field#getFloat(Object)}. */
	public static float getFloat(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getFloat(obj);
	}

	/** Checked {@link Field#getDouble(Object)}. */
	public static double getDouble(Field field, Object obj) throws IllegalAccessException {
		return checkField(field).getDouble(obj);
	}

	/** Checked {@link Field#set(Object, Object)}. */
	public static void set(Field field, Object obj, Object value) throws IllegalAccessException {
		checkField(field).set(obj, value);
	}

	/** Checked {@link Field#setBoolean(Object, boolean)}. */
	public static void setBoolean(Field field, Object obj, boolean value) throws IllegalAccessException {
		checkField(field).setBoolean(obj, value);
	}

	/** Checked {@link Field#setByte(Object, byte)}. */
	public static void setByte(Field field, Object obj, byte value) throws IllegalAccessException {
		checkField(field).setByte(obj, value);
	}

	/** Checked {@link Field#setChar(Object, char)}. */
	public static void setChar(Field field, Object obj, char value) throws IllegalAccessException {
		checkField(field).setChar(obj, value);
	}

	/** Checked {@link Field#setShort(Object, short)}. */
	public static void setShort(Field field, Object obj, short value) throws IllegalAccessException {
		checkField(field).setShort(obj, value);
	}

	/** Checked {@link Field#setInt(Object, int)}. */
	public static void setInt(Field field, Object obj, int value) throws IllegalAccessException {
		checkField(field).setInt(obj, value);
	}

	/** Checked {@link Field#setLong(Object, long)}. */
	public static void setLong(Field field, Object obj, long value) throws IllegalAccessException {
		checkField(field).setLong(obj, value);
	}

	/** Checked {@link Field#setFloat(Object, float)}. */
	public static void setFloat(Field field, Object obj, float value) throws IllegalAccessException {
		checkField(field).setFloat(obj, value);
	}

	/** Checked {@link Field#setDouble(Object, double)}. */
	public static void setDouble(Field field, Object obj, double value) throws IllegalAccessException {
		checkField(field).setDouble(obj, value);
	}

	private static Field checkField(Field field) {
		checkMember(field.getDeclaringClass(), field.getName(), field.getType().descriptorString(), true);
		return field;
	}

	private static void checkMember(Class<?> declaringClass, String name, String descriptor, boolean isField) {
		// Robot classes pass first, so their own private members are never looked up in the host
		// rules.
		if (!isRobotClass(declaringClass)
				&& !RobotClassVerifier.isHostMemberAllowed(declaringClass.getName().replace('.', '/'), name, descriptor, isField)) {
			throw notAllowed(declaringClass, name);
		}
	}

	// A class that a RobotClassLoader loaded belongs to the robot.
	private static boolean isRobotClass(Class<?> type) {
		// A bootstrap class has a null loader, and instanceof is false for null, so JDK classes
		// always count as host classes.
		return type.getClassLoader() instanceof RobotClassLoader;
	}

	/**
	 * The exception is returned rather than thrown, so callers write throw notAllowed(...) and the
	 * compiler sees that the branch ends.
	 */
	private static SecurityException notAllowed(Class<?> declaringClass, String name) {
		return new SecurityException("Robots are not allowed to use " + declaringClass.getName() + '.' + name);
	}
}

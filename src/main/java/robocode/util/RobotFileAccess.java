/*
 * Static wrappers that each check a File against the calling robot's folder and only then call the
 * matching File method on it. The check walks the stack to find the robot: the first frame whose
 * class was defined by a RobotClassLoader supplies the folder, so host frames between the robot
 * and this class do not hide it. Any call with no robot frame on the stack is refused.
 */
package robocode.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import net.sf.zaldano.host.security.RobotClassLoader;

/**
 * Sandbox for the {@link File} methods that robots call. The rewriter turns each such call into a
 * call of the static method of the same name here, with the file as the first parameter. A robot may
 * only use the files inside the folder that holds its jar.
 */
public final class RobotFileAccess {

	/**
	 * Class references must be retained, because checkAccess needs each frame's declaring class
	 * and its loader.
	 */
	private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	// This class only has static members, so it is never instantiated.
	private RobotFileAccess() {}

	/**
	 * Throws a {@link SecurityException} unless the file lies inside the folder of the nearest robot
	 * on the call stack. The robot is the nearest class that a {@link RobotClassLoader} loaded.
	 * @return the file
	 */
	static File checkAccess(File file) {
		// Frames are walked from the innermost outward, so the nearest robot wins; a bootstrap
		// class yields a null loader, which isInstance filters out.
		RobotClassLoader robot = STACK_WALKER.walk(frames -> frames
				.map(frame -> frame.getDeclaringClass().getClassLoader())
				.filter(RobotClassLoader.class::isInstance)
				.map(RobotClassLoader.class::cast)
				.findFirst()).orElse(null);
		// Both paths are made absolute and normalized, so ".." cannot leave the folder.
		if (robot == null || !file.toPath().toAbsolutePath().normalize()
				.startsWith(robot.getRobotFolder().toPath().toAbsolutePath().normalize())) {
			throw new SecurityException("Robots are not allowed to use the file " + file);
		}
		// Returning the file lets each wrapper check and call in one expression.
		return file;
	}

	/** Checked {@link File#delete()}. */
	public static boolean delete(File file) {
		return checkAccess(file).delete();
	}

	/** Checked {@link File#mkdir()}. */
	public static boolean mkdir(File file) {
		return checkAccess(file).mkdir();
	}

	/** Checked {@link File#mkdirs()}. */
	public static boolean mkdirs(File file) {
		return checkAccess(file).mkdirs();
	}

	/** Checked {@link File#exists()}. */
	public static boolean exists(File file) {
		return checkAccess(file).exists();
	}

	/** Checked {@link File#isFile()}. */
	public static boolean isFile(File file) {
		return checkAccess(file).isFile();
	}

	/** Checked {@link File#isDirectory()}. */
	public static boolean isDirectory(File file) {
		return checkAccess(file).isDirectory();
	}

	/** Checked {@link File#isHidden()}. */
	public static boolean isHidden(File file) {
		return checkAccess(file).isHidden();
	}

	/** Checked {@link File#canRead()}. */
	public static boolean canRead(File file) {
		return checkAccess(file).canRead();
	}

	/** Checked {@link File#canWrite()}. */
	public static boolean canWrite(File file) {
		return checkAccess(file).canWrite();
	}

	/** Checked {@link File#canExecute()}. */
	public static boolean canExecute(File file) {
		return checkAccess(file).canExecute();
	}

	/** Checked {@link File#length()}. */
	public static long length(File file) {
		return checkAccess(file).length();
	}

	/** Checked {@link File#lastModified()}. */
	public static long lastModified(File file) {
		return checkAccess(file).lastModified();
	}

	/** Checked {@link File#list()}. */
	public static String[] list(File file) {
		// Only the folder itself is checked, not the entries it lists.
		return checkAccess(file).list();
	}

	/** Checked {@link File#list(FilenameFilter)}. */
	public static String[] list(File file, FilenameFilter filter) {
		return checkAccess(file).list(filter);
	}

	/** Checked {@link File#listFiles()}. */
	public static File[] listFiles(File file) {
		return checkAccess(file).listFiles();
	}

	/** Checked {@link File#listFiles(FilenameFilter)}. */
	public static File[] listFiles(File file, FilenameFilter filter) {
		return checkAccess(file).listFiles(filter);
	}

	/** Checked {@link File#listFiles(FileFilter)}. */
	public static File[] listFiles(File file, FileFilter filter) {
		return checkAccess(file).listFiles(filter);
	}
}

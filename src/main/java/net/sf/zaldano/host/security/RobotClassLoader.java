/*
 * Class loader for one robot jar that passes each robot class through the rewriter and then the
 * verifier before defining it. Because delegation is parent-first, findClass is only reached for
 * names the host class loader cannot supply. The verifier gets this loader back as its class
 * provider, so it can read other robot class files by internal name. The jar stays open until
 * close is called.
 */
package net.sf.zaldano.host.security;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Loads the classes of one robot from its jar. Each class is rewritten, then verified, before it is
 * defined. The host class loader, its parent, is asked first for every class.
 */
public final class RobotClassLoader extends ClassLoader implements RobotClassVerifier.RobotClassProvider, Closeable {

	private final JarFile robotJar;
	private final File robotFolder;
	private final RobotClassVerifier verifier;

	/**
	 * Opens the robot jar.
	 * @param robotJar        the jar file that holds the robot classes
	 * @param hostClassLoader the class loader of the host, which becomes the parent
	 * @throws IOException if the jar cannot be opened
	 */
	public RobotClassLoader(File robotJar, ClassLoader hostClassLoader) throws IOException {
		super(hostClassLoader);
		this.robotJar = new JarFile(robotJar);
		// The path is made absolute first, so a relative jar path such as robot.jar still has a
		// parent folder, the working directory.
		this.robotFolder = robotJar.getAbsoluteFile().getParentFile();
		this.verifier = new RobotClassVerifier(this, hostClassLoader);
	}

	/**
	 * Returns the folder that holds the robot jar, the only folder whose files the robot may use.
	 */
	public File getRobotFolder() {
		return robotFolder;
	}

	@Override
	public ByteBuffer getRobotClassFile(String internalName) {
		// Internal names use slashes, so a/b/C maps to the entry a/b/C.class; a missing entry
		// gives null rather than an exception.
		ZipEntry entry = robotJar.getEntry(internalName + ".class");
		if (entry == null) {
			return null;
		}
		try (InputStream in = robotJar.getInputStream(entry)) {
			return ByteBuffer.wrap(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Rewriting comes before verifying, because the verifier refuses the JDK calls that the rewriter
	 * redirects. A refused class ends in the verifier's {@link SecurityException}.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		ByteBuffer classFile = getRobotClassFile(name.replace('.', '/'));
		if (classFile == null) {
			throw new ClassNotFoundException(name);
		}
		try {
			classFile = RobotClassRewriter.rewrite(classFile);
		} catch (IOException e) {
			throw new SecurityException("Invalid class file: " + e.getMessage());
		}
		verifier.verify(classFile);
		// The protection domain is null, so the class gets the default domain.
		return defineClass(name, classFile, null);
	}

	/**
	 * Closes the robot jar.
	 */
	@Override
	public void close() throws IOException {
		robotJar.close();
	}
}

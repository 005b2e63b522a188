/*
 * Test helper that turns robot source into a jar and a HostingRobotProxy. load with source
 * compiles the source with the system Java compiler against target/classes. load without source
 * packs dir/classes into dir/robot.jar and constructs the proxy, and runRound adds one full round
 * on top. Different robots need different dirs, since every class file under dir/classes goes into
 * the jar.
 */
package net.sf.zaldano.host.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import net.sf.zaldano.peer.ExecCommands;

import robocode.RobotStatus;

/**
 * Compiles test robots at test time into a jar in a test folder, and loads them from it as a host
 * does. The robots never lie on the test class path, where the host's class loader would load them
 * unrewritten and unverified.
 */
final class TestRobots {

	private TestRobots() {}

	/**
	 * Compiles the source of a robot class in the default package into dir/classes, then loads it.
	 */
	static HostingRobotProxy load(Path dir, String className, String source) throws Exception {
		Path file = Files.createDirectories(dir.resolve("src")).resolve(className + ".java");
		Files.writeString(file, source);
		// Exit code 0 means the source compiled without errors; the relative target/classes puts
		// IBasicRobot on the class path when tests run from the project root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", "target/classes", "-d", dir.resolve("classes").toString(), file.toString()));
		return load(dir, className);
	}

	/**
	 * Loads the robot as {@link #load(Path, String, String)} does, runs one round of it and returns
	 * what its toString() then tells.
	 */
	static String runRound(Path dir, String className, String source) throws Exception {
		HostingRobotProxy proxy = load(dir, className, source);
		proxy.startRound(new ExecCommands(), new RobotStatus());
		proxy.waitForStopThread();
		proxy.cleanup();
		// Reading after waitForStopThread sees what run wrote, because join orders the robot
		// thread's writes before the read.
		return proxy.getRobotObject().toString();
	}

	/**
	 * Puts the files of dir/classes into dir/robot.jar and loads the robot class from it.
	 */
	static HostingRobotProxy load(Path dir, String className) throws Exception {
		Path classes = dir.resolve("classes");
		Path jar = dir.resolve("robot.jar");
		try (Stream<Path> walk = Files.walk(classes); JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path file : files) {
				// Entry names are relative to classes, so a default-package class becomes
				// Counter.class at the jar root, the name the loader asks for.
				out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
				out.write(Files.readAllBytes(file));
			}
		}
		return new HostingRobotProxy(jar.toFile(), className);
	}
}

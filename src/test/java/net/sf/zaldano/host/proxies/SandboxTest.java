/*
 * End-to-end tests in which compiled robots call JDK file, reflection, serialization and random
 * APIs, and the outcome is read back through toString. Each robot builds its result inside run, so
 * one assertion shows both that the redirected calls reached the sandbox classes and that they
 * gave the values the JDK calls give. Absolute paths are put into the source by string replacement
 * before compiling.
 */
package net.sf.zaldano.host.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Robots whose rewritten calls reach the sandbox classes.
 */
class SandboxTest {

	@TempDir
	Path dir;

	@Test
	void filesOnlyInsideTheRobotsFolder() throws Exception {
		// The jar goes into robot, so data.txt lies inside the robot's folder, and outside.txt,
		// one level up, does not.
		Path robotFolder = Files.createDirectories(dir.resolve("robot"));
		Files.writeString(robotFolder.resolve("data.txt"), "abc");
		Files.writeString(dir.resolve("outside.txt"), "abc");
		// Expected: exists is true, the method reference File::exists is also true, length is 3,
		// the list contains data.txt, and a comes from both streams; then both outside paths are
		// refused, the second because .. normalizes out of the folder.
		assertEquals("true true 3 true aa refused refused", TestRobots.runRound(robotFolder, "FileRobot", """
				import java.io.*;
				public class FileRobot implements robocode.robotinterfaces.IBasicRobot {
					String result;
					public void run() {
						File data = new File("FOLDER/data.txt");
						try (FileInputStream in = new FileInputStream("FOLDER/data.txt"); FileReader reader = new FileReader(data)) {
							result = data.exists() + " " + ((java.util.function.Predicate<File>) File::exists).test(data) + " " + data.length() + " " + java.util.List.of(new File("FOLDER").list()).contains("data.txt")
									+ " " + (char) in.read() + (char) reader.read();
						} catch (IOException e) {
							result = e.toString();
						}
						result += exists(new File("OUTSIDE")) + exists(new File("FOLDER/../outside.txt"));
					}
					String exists(File file) {
						try {
							return " " + file.exists();
						} catch (SecurityException e) {
							return " refused";
						}
					}
					public String toString() { return result; }
				}
				""".replace("FOLDER", robotFolder.toString()).replace("OUTSIDE", dir.resolve("outside.txt").toString())));
	}

	@Test
	void reflectionOnAllowedAndOwnMembersOnly() throws Exception {
		// Expected: String.length invoked on abc gives 3, and the robot's own private field reads
		// 7 after setAccessible; System.exit through invoke is refused, and so is setAccessible on
		// String's value field.
		assertEquals("3 7 refused refused", TestRobots.runRound(dir, "ReflectionRobot", """
				import java.lang.reflect.*;
				public class ReflectionRobot implements robocode.robotinterfaces.IBasicRobot {
					private int secret = 7;
					String result;
					public void run() {
						try {
							result = String.valueOf(String.class.getMethod("length").invoke("abc"));
							Field own = ReflectionRobot.class.getDeclaredField("secret");
							own.setAccessible(true);
							result += " " + own.getInt(this);
						} catch (ReflectiveOperationException e) {
							result = e.toString();
						}
						try {
							System.class.getMethod("exit", int.class).invoke(null, 0);
						} catch (SecurityException e) {
							result += " refused";
						} catch (ReflectiveOperationException e) {
							result += e;
						}
						try {
							String.class.getDeclaredField("value").setAccessible(true);
						} catch (SecurityException e) {
							result += " refused";
						} catch (ReflectiveOperationException e) {
							result += e;
						}
					}
					public String toString() { return result; }
				}
				"""));
	}

	@Test
	void objectStreamsAndRandom() throws Exception {
		// Expected: a Serializable class declared by the robot goes through the object streams and
		// comes back with x equal to 5, and Math.random stays in [0, 1).
		assertEquals("5 true", TestRobots.runRound(dir, "StreamRobot", """
				import java.io.*;
				public class StreamRobot implements robocode.robotinterfaces.IBasicRobot {
					static class Point implements Serializable {
						int x = 5;
					}
					String result;
					public void run() {
						try {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
								out.writeObject(new Point());
							}
							ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
							result = ((Point) in.readObject()).x + " ";
						} catch (IOException | ClassNotFoundException e) {
							result = e.toString();
						}
						double random = Math.random();
						result += random >= 0 && random < 1;
					}
					public String toString() { return result; }
				}
				"""));
	}

	/**
	 * value 2 takes case 2 of the close case values and case 2000 of the spread-out ones, giving b
	 * and y; big plus value / 2 is 1234567890123 + 1 = 1234567890124, and robot.jar exists inside
	 * the folder, so the result ends in true.
	 */
	@Test
	void rewriterWalksSwitchesAndWideConstants() throws Exception {
		// The File call comes after both switches and the two-slot constants, so it is redirected only
		// when the walk over the instructions and the constant pool stays in step.
		assertEquals("by1234567890124 0.5 true", TestRobots.runRound(dir, "SwitchRobot", """
				public class SwitchRobot implements robocode.robotinterfaces.IBasicRobot {
					int value = 2;
					String result = "";
					public void run() {
						switch (value) {
						case 1: result += "a"; break;
						case 2: result += "b"; break;
						case 3: result += "c"; break;
						}
						switch (value * 1000) {
						case 10: result += "x"; break;
						case 2000: result += "y"; break;
						case 90000: result += "z"; break;
						}
						long big = 1234567890123L;
						double half = 0.5;
						result += (big + value / 2) + " " + half + " " + new java.io.File("FOLDER/robot.jar").exists();
					}
					public String toString() { return result; }
				}
				""".replace("FOLDER", dir.toString())));
	}
}

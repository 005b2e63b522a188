/*
 * Tests that a proxy runs every round in a new thread, and that refused robots surface as a
 * SecurityException carrying the verifier's or the loader's message. Robots are compiled from
 * source at test time through TestRobots, each in its own subfolder of the temporary folder, so
 * their jars and classes do not mix.
 */
package net.sf.zaldano.host.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.zaldano.peer.ExecCommands;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import robocode.RobotStatus;

class HostingRobotProxyTest {

	@TempDir
	Path dir;

	@Test
	void runsEachRoundInANewRobotThread() throws Exception {
		// Counter records the thread name and whether the thread equals the previous round's; two
		// rounds give Counterfalse twice, so the thread is not reused and is named after the robot
		// class.
		HostingRobotProxy proxy = TestRobots.load(dir, "Counter",
				"""
				public class Counter implements robocode.robotinterfaces.IBasicRobot {
					Thread last;
					String rounds = "";
					public void run() {
						rounds += Thread.currentThread().getName() + (Thread.currentThread() == last) + ' ';
						last = Thread.currentThread();
					}
					public String toString() { return rounds; }
				}
				""");
		for (int round = 0; round < 2; round++) {
			proxy.startRound(new ExecCommands(), new RobotStatus());
			proxy.waitForStopThread();
		}
		proxy.cleanup();
		// toString is reached through the robot object, because Counter is not on the test class
		// path and cannot be named here.
		assertEquals("Counterfalse Counterfalse ", proxy.getRobotObject().toString());
	}

	@Test
	void refusesRobotsWithTheVerifiersReason() throws Exception {
		assertEquals("Exit is not allowed to use java.lang.System.exit", refusal("Exit",
				"""
				public class Exit implements robocode.robotinterfaces.IBasicRobot {
					public void run() { System.exit(1); }
				}
				"""));
		// stop() is inherited, so the reference names the robot class and the verifier finds Thread
		assertEquals("Stopper is not allowed to use java.lang.Thread.stop", refusal("Stopper",
				"""
				public class Stopper extends Thread implements robocode.robotinterfaces.IBasicRobot {
					public void run() { stop(); }
				}
				"""));
		assertEquals("Stream is not allowed to extend java.io.FileInputStream", refusal("Stream",
				"""
				public class Stream extends java.io.FileInputStream implements robocode.robotinterfaces.IBasicRobot {
					public Stream() throws Exception { super("robot.jar"); }
					public void run() {}
				}
				"""));
		// The file is plain text, so the rewriter rejects it and the loader turns that into the
		// Invalid class file refusal before any verification.
		Path broken = Files.createDirectories(dir.resolve("broken/classes"));
		Files.writeString(broken.resolve("Broken.class"), "no class file");
		assertEquals("Invalid class file: Not a class file",
				assertThrows(SecurityException.class, () -> TestRobots.load(broken.getParent(), "Broken")).getMessage());
	}

	private String refusal(String className, String source) {
		return assertThrows(SecurityException.class, () -> TestRobots.load(dir.resolve(className), className, source)).getMessage();
	}
}

/*
 * Wraps one robot instance for the host. The constructor builds a RobotClassLoader over the jar
 * and creates the robot through it with its no-argument constructor. Each round then runs the
 * robot's run method in a new thread. Callers call startRound, then waitForStopThread, once per
 * round, and call cleanup once all rounds are done; robotThread is the state shared between the
 * first two calls.
 */
package net.sf.zaldano.host.proxies;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.sf.zaldano.host.security.RobotClassLoader;
import net.sf.zaldano.peer.ExecCommands;

import robocode.RobotStatus;
import robocode.robotinterfaces.IBasicRobot;

/**
 * Host-side handle of a robot loaded from its jar through a {@link RobotClassLoader}, which rewrites
 * and verifies each robot class. Each round runs the robot in a new thread.
 */
public class HostingRobotProxy implements IHostingRobotProxy {

	private final RobotClassLoader robotClassLoader;
	private final IBasicRobot robot;
	private Thread robotThread;

	/**
	 * Loads the robot class from its jar and creates the robot.
	 * @param robotJar       the jar file that holds the robot classes
	 * @param robotClassName the binary name of the robot class
	 * @throws SecurityException if a robot class is refused
	 * @throws IOException if the jar cannot be read
	 * @throws ReflectiveOperationException if the robot class cannot be found or created
	 */
	public HostingRobotProxy(File robotJar, String robotClassName) throws IOException, ReflectiveOperationException {
		robotClassLoader = new RobotClassLoader(robotJar, getClass().getClassLoader());
		// The cast fails with ClassCastException if the class does not implement IBasicRobot;
		// loading through robotClassLoader is what makes the robot's own classes pass the rewriter
		// and verifier.
		robot = (IBasicRobot) robotClassLoader.loadClass(robotClassName).getDeclaredConstructor().newInstance();
	}

	@Override
	public void startRound(ExecCommands commands, RobotStatus status) {
		robotThread = new Thread(robot::run, robot.getClass().getName());
		robotThread.start();
	}

	@Override
	public void waitForStopThread() {
		try {
			// Must follow startRound, otherwise robotThread is still null; blocks until run
			// returns, and an interrupt ends the wait early and is set again on the current
			// thread.
			robotThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void cleanup() {
		try {
			robotClassLoader.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public IBasicRobot getRobotObject() {
		return robot;
	}
}

/*
 * Command-line entry point that builds a robot proxy from the jar path and class name in args,
 * runs one round, waits for the robot thread to end, then closes the jar.
 */
import java.io.File;

import net.sf.zaldano.host.proxies.HostingRobotProxy;
import net.sf.zaldano.peer.ExecCommands;

import robocode.RobotStatus;

/**
 * Does the host's part for one robot: loads it from its jar, runs one round and cleans up.
 * Usage: RunRobot &lt;robot jar&gt; &lt;robot class name&gt;
 */
public class RunRobot {

	public static void main(String[] args) throws Exception {
		HostingRobotProxy proxy;
		try {
			proxy = new HostingRobotProxy(new File(args[0]), args[1]);
		} catch (SecurityException e) {
			// The robot was refused, and the message says why
			System.err.println(e.getMessage());
			System.exit(1);
			// Never reached, because exit does not return; the return tells the compiler that
			// proxy is assigned on every path that goes on.
			return;
		}
		proxy.startRound(new ExecCommands(), new RobotStatus());
		proxy.waitForStopThread();
		proxy.cleanup();
	}
}

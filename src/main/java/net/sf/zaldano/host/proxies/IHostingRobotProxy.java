/*
 * Operations a host calls on a proxied robot: start a round, wait for its thread to stop, clean
 * up, and get the robot object.
 */
package net.sf.zaldano.host.proxies;

import net.sf.zaldano.peer.ExecCommands;

import robocode.RobotStatus;
import robocode.robotinterfaces.IBasicRobot;

public interface IHostingRobotProxy {

	void startRound(ExecCommands commands, RobotStatus status);

	void waitForStopThread();

	void cleanup();
	
	IBasicRobot getRobotObject();

}

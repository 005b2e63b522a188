package robocode.robotinterfaces;

/**
 * A robot as the host sees it. Every robot class implements this interface.
 */
public interface IBasicRobot {

	/**
	 * The robot's body for one round. The host calls it in a thread of its own.
	 */
	void run();
}

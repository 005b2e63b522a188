package robocode.robotinterfaces;

/**
 * A robot as the host sees it. Every robot class implements this interface.
 */
public interface IBasicRobot {
}

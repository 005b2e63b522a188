package robocode;

/**
 * Status of a robot that the host hands to it at the start of a round.
 */
public class RobotStatus {
}

/*
 * A minimal robot whose round only prints one line to standard output.
 */
import robocode.robotinterfaces.IBasicRobot;

/**
 * A robot that prints a line when its round runs.
 */
public class SampleRobot implements IBasicRobot {

	@Override
	public void run() {
		System.out.println("SampleRobot runs its round");
	}
}

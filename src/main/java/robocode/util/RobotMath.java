/*
 * Stands in for Math.random in robots with one java.util.Random created when the class
 * initializes; Random may be shared by all robot threads.
 */
package robocode.util;

import java.util.Random;

/**
 * Sandbox for {@link Math#random()} and {@link StrictMath#random()} in robots.
 */
public final class RobotMath {

	private static final Random RANDOM = new Random();

	// This class only has static members, so it is never instantiated.
	private RobotMath() {}

	/** Returns the next double of the one random generator held here, in [0, 1). */
	public static double random() {
		return RANDOM.nextDouble();
	}
}

/*
 * Robots get this ObjectInputStream subclass in place of the JDK class; its constructor passes the
 * stream on unchanged and adds no behavior of its own.
 */
package robocode.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The {@link ObjectInputStream} that a robot creates.
 */
public class RobotObjectInputStream extends ObjectInputStream {

	/** Same as {@link ObjectInputStream#ObjectInputStream(InputStream)}. */
	public RobotObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
}

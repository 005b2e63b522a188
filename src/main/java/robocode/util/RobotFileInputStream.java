/*
 * Replaces FileInputStream for robots: each constructor checks the file with
 * RobotFileAccess.checkAccess inside the super call, so a refused path throws SecurityException
 * before any file is opened.
 */
package robocode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Sandbox for the {@link FileInputStream} that a robot creates: the file must lie inside the robot's
 * folder.
 */
public class RobotFileInputStream extends FileInputStream {

	/** Checked {@link FileInputStream#FileInputStream(String)}. */
	public RobotFileInputStream(String name) throws FileNotFoundException {
		super(RobotFileAccess.checkAccess(new File(name)));
	}

	/** Checked {@link FileInputStream#FileInputStream(File)}. */
	public RobotFileInputStream(File file) throws FileNotFoundException {
		super(RobotFileAccess.checkAccess(file));
	}
}

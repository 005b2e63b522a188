/*
 * Replaces FileReader for robots: the path is checked against the robot's folder inside the super
 * call, the first thing a constructor may do, so no reader exists for a refused file.
 */
package robocode.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * Sandbox for the {@link FileReader} that a robot creates: the file must lie inside the robot's
 * folder.
 */
public class RobotFileReader extends FileReader {

	/** Checked {@link FileReader#FileReader(String)}. */
	public RobotFileReader(String fileName) throws FileNotFoundException {
		super(RobotFileAccess.checkAccess(new File(fileName)));
	}

	/** Checked {@link FileReader#FileReader(File)}. */
	public RobotFileReader(File file) throws FileNotFoundException {
		super(RobotFileAccess.checkAccess(file));
	}
}

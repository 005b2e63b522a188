/*
 * Checks RobotClassVerifier.isHostMemberAllowed directly on internal names and descriptors:
 * explicit allowances, whole-member denials, a denial for one descriptor only, package boundaries,
 * the robot API package against its control subpackage, and array members.
 */
package net.sf.zaldano.host.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RobotClassVerifierTest {

	@Test
	void hostMemberRules() {
		// Allowed explicitly, although java/lang/invoke is no allowed package
		assertTrue(RobotClassVerifier.isHostMemberAllowed("java/lang/invoke/LambdaMetafactory", "metafactory",
				"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false));
		assertFalse(RobotClassVerifier.isHostMemberAllowed("java/lang/System", "exit", "(I)V", false));
		// Denied for one descriptor only
		assertFalse(RobotClassVerifier.isHostMemberAllowed("java/io/PrintStream", "<init>", "(Ljava/lang/String;)V", false));
		assertTrue(RobotClassVerifier.isHostMemberAllowed("java/io/PrintStream", "<init>", "(Ljava/io/OutputStream;)V", false));
		// Outside the allowed packages
		assertFalse(RobotClassVerifier.isHostMemberAllowed("java/net/Socket", "<init>", "()V", false));
		// Robot API against its control subpackage
		assertTrue(RobotClassVerifier.isHostMemberAllowed("robocode/RobotStatus", "<init>", "()V", false));
		// The simple class name is the same, but the control subpackage is refused, so the rule
		// goes by package and not by class name.
		assertFalse(RobotClassVerifier.isHostMemberAllowed("robocode/control/RobotStatus", "<init>", "()V", false));
		// Array length is checked as a field named length with descriptor I, under the array's
		// internal class name.
		assertTrue(RobotClassVerifier.isHostMemberAllowed("[Ljava/lang/String;", "length", "I", true));
	}
}

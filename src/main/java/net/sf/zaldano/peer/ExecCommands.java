package net.sf.zaldano.peer;

/**
 * Commands that the host hands to a robot at the start of a round.
 */
public class ExecCommands {
}

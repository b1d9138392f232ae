package com.i2c.hsm.util;

import java.util.logging.Level;

/**
 * Maps the level names of Constants to java.util.logging levels.
 */
public class LogLevel {

	public static Level getLevel(String levelName) {
		return Level.parse(levelName);
	}
}

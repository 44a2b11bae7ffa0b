/*
 * Stand-in for com.javaunderground.jdbc (the debuggable statement library), which no registry
 * serves: only the level the project names.
 */
package com.javaunderground.jdbc;

public class DebugLevel {

	public static final DebugLevel OFF = new DebugLevel();

	private DebugLevel() {
	}
}

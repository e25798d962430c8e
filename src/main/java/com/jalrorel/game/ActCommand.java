package com.jalrorel.game;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A command for one of the demo module's act operations, with its parameters in the
 * "key=value, key=value" form that ApplicationDemo.parseParams reads.
 */
public class ActCommand extends Command {
	private final int operation;
	private final String params;

	private ActCommand(int operation, String params) {
		this.operation = operation;
		this.params = params;
	}

	public static Command createCommand(int operation, Hashtable params) {
		final StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				final Object key = e.nextElement();
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(key).append('=').append(params.get(key));
			}
		}
		return new ActCommand(operation, sb.toString());
	}

	protected int getOperation() {
		return operation;
	}

	protected String getParams() {
		return params;
	}
}

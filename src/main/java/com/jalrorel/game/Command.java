package com.jalrorel.game;

/**
 * A call into native code, queued by ApplicationDemo. execute() hands it to native code once;
 * the result comes back through ApplicationDemo.executeCommandFinishedWithResult, matched by
 * the call id that native code gave.
 */
public abstract class Command {
	private int commandCallId = -1;
	private boolean executed = false;
	private boolean completed = false;
	private int jniReturnValue;

	protected abstract int getOperation();

	protected abstract String getParams();

	public int getCommandCallId() {
		return commandCallId;
	}

	public boolean isExecuted() {
		return executed;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void execute() {
		executed = true;
		commandCallId = ApplicationDemo.executeCommand(getOperation(), getParams());
	}

	public void setJniReturnValue(int value) {
		jniReturnValue = value;
		completed = true;
	}

	public Object getRetValue() {
		return Integer.valueOf(jniReturnValue);
	}
}

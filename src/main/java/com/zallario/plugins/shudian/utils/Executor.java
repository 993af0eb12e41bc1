/*
 * One Task held and started by an implementation.
 */
package com.zallario.plugins.shudian.utils;

public interface Executor {
	
	public void startTask();
	
	public Task getTask();
	
	public void setTask(Task task);
	
}

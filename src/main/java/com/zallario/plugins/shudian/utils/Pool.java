/*
 * Contract for a pool that can be destroyed and that supplies an Executor.
 */
package com.zallario.plugins.shudian.utils;

public interface Pool{
		public void destroy();
		public Executor getExecutor();
	}

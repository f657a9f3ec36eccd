/*
 * Exposes a single lookup from a key to a configuration value.
 */
package com.obvedex.framework.util.configure;

public interface Configuration {
	public Object getValue(String key);
}

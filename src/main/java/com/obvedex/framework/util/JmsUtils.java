/*
 * Holds only a log4j logger for its own class and declares no methods.
 */
package com.obvedex.framework.util;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JmsUtils {

	final static Logger logger = LogManager.getLogger(JmsUtils.class);
}

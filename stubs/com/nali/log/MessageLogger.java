// Stand-in for the maker's logger com.nali.log.MessageLogger, which no registry serves:
// only what RedisLinkedHashSet calls, handed on to java.util.logging.
package com.nali.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageLogger {

	private final Logger logger;

	public MessageLogger(Logger logger) {
		this.logger = logger;
	}

	// pattern takes {0}-style placeholders, formatted by java.util.logging
	public void debug(String pattern, Object[] params) {
		logger.log(Level.FINE, pattern, params);
	}
}

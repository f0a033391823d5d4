// Stand-in for the maker's com.nali.log.impl.LoggerFactory, which no registry serves:
// hands out a MessageLogger over a java.util.logging logger named after the class.
package com.nali.log.impl;

import com.nali.log.MessageLogger;

import java.util.logging.Logger;

public class LoggerFactory {

	public static MessageLogger getLogger(Class<?> clazz) {
		return new MessageLogger(Logger.getLogger(clazz.getName()));
	}
}

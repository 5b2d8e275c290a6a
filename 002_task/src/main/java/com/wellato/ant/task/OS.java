package com.wellato.ant.task;

import org.apache.tools.ant.taskdefs.condition.Os;

/**
 * Tells the tasks which operating system the build runs on.
 */
public class OS {

	public static boolean isLinuxOS() {
		return Os.isName("linux");
	}

	public static boolean isMacOS() {
		return Os.isFamily(Os.FAMILY_MAC);
	}

	public static boolean isSunOS() {
		return Os.isName("sunos") || Os.isName("solaris");
	}

}

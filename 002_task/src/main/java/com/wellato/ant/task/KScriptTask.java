package com.wellato.ant.task;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.taskdefs.ExecTask;

/**
 * Exec task that adds a platform-specific extension to the command name before normal Ant
 * executable resolution.
 */
public class KScriptTask extends ExecTask {

	private static final String DOS_SCRIPT_TYPE = "bat";
	
	private static final String UNIX_SCRIPT_TYPE = "sh";
	
	private static final String WINDOWS_BINARY_EXECUTABLE_TYPE = "exe";
	
	private static final String DOT = ".";

	private boolean binary;
	
	public static void main(String[] args) {
		try {
			File folder = new File(".");
			folder.getCanonicalPath();
			Runtime.getRuntime().exec("/Users/user/Documents/runtime-New_configuration/temp/luaapp/build/server/touch1.sh > /Users/user/Documents/runtime-New_configuration/temp/luaapp/build/server/out.txt");
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
	}
	protected String resolveExecutable(String cmd, boolean useDebug) {

		String executableName = cmd;

		String extension = resolveExecutableFileExtension();

		if (extension != null) {
			// For example, cmd "build" becomes "build.sh" on Linux when the task is not binary.
			executableName = cmd + DOT + extension;
		}
		
		if(OS.isLinuxOS() || OS.isMacOS() || OS.isSunOS()) {
			try {
				File folder = new File(".");
				folder.getCanonicalPath();
			} catch(IOException ioex) {
				ioex.printStackTrace();
			}
		}
		return super.resolveExecutable(executableName, useDebug);
	}

	/**
	 * Non-binary scripts get "sh" on Unix and "bat" elsewhere. Binary executables get "exe" on
	 * other systems and no extension (null) on Linux, macOS and SunOS.
	 */
	private String resolveExecutableFileExtension() {

		String extension = null;

		if ((OS.isLinuxOS() || OS.isMacOS() || OS.isSunOS()) && !isBinary()) {

			extension = UNIX_SCRIPT_TYPE;
		} else {
			if (!isBinary()) {

				extension = DOS_SCRIPT_TYPE;

			} else if (!(OS.isLinuxOS() || OS.isMacOS() || OS.isSunOS())) {
				extension = WINDOWS_BINARY_EXECUTABLE_TYPE;
			}
		}

		return extension;
	}


	private boolean isBinary() {
		return this.binary;
	}

	/**
	 * When true, the command gets ".exe" instead of a script extension, and keeps its plain name
	 * on Linux, macOS and SunOS.
	 */
	public void setBinary(boolean binary) {
		this.binary = binary;
	}

}

/*
 * Runs an Ant exec command through the platform shell, adapting Windows-style arguments when the
 * host is Linux, macOS or SunOS. resolveExecutable swaps the configured executable for the shell.
 * runExec then rewrites the command line in place: "/c" in the second slot becomes "-c", and a
 * ".bat" suffix on the script in the third slot is cut off. It runs the result and handles an
 * IOException according to the flag set through setFailIfExecutionFails.
 */
package com.wellato.ant.task;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Execute;

public class InvokeShell extends ExecTask {

	private static final String UNIX_SHELL_COMMAND = "/bin/sh";

	private static final String DOS_SHELL_COMMAND = "cmd.exe";

	private boolean flagFailIfExeFails;

	/**
	 * The requested command is ignored; only the host OS decides between /bin/sh and cmd.exe.
	 */
	protected String resolveExecutable(String cmd, boolean useDebug) {

		if (OS.isLinuxOS() || OS.isMacOS() || OS.isSunOS()) {
			return UNIX_SHELL_COMMAND;
		} else {
			return DOS_SHELL_COMMAND;
		}

	}

	protected void runExec(Execute exe) throws BuildException {
		// show the command
		log(cmdl.describeCommand(), Project.MSG_VERBOSE);

		System.out.println("cmdl.getCommandline(): " + cmdl.getCommandline());

		String[] cmdline = cmdl.getCommandline();

		for (String string : cmdline) {
			System.out.println("\n***********" + (string));

		}
		System.out.println("\n***********" + (cmdline[0]));

		if (cmdline != null && cmdline.length > 1 && cmdline[1].equals("/c")
				&& (OS.isLinuxOS() || OS.isMacOS() || OS.isSunOS())) {

			System.out.println("\n***********" + (cmdline[1]));
			cmdline[1] = "-c";
			System.out.println("\n***********" + (cmdline[1]));

		}
		if (cmdline != null && cmdline.length > 2 && (OS.isLinuxOS() || OS.isMacOS() || OS.isSunOS())) {
			// Only the first space-separated word is checked, and everything from ".bat" onward is
			// dropped from it, so "build.bat clean" becomes "build clean".
			String words[] = cmdline[2].split(" ");

			int index = words[0].indexOf(".bat");

			// on Unix, drop the .bat extension from the script name
			if (index != -1) {
				words[0] = words[0].substring(0, index);
				for (String string : words) {
					System.out.println("\n@@@@@@@@" + (string));
				}

				StringBuffer stringBuffer = new StringBuffer();
				for (int i = 0; i < words.length; i++) {
					if (i == (words.length - 1)) {
						stringBuffer.append(words[i]);
					} else {
						stringBuffer.append(words[i]);
						stringBuffer.append(" ");
					}

				}
				cmdline[2] = stringBuffer.toString();

				System.out.println("\nAfter..@@@@@@" + (cmdline[2]));
			}
		}
		exe.setCommandline(cmdline);
		try {
			runExecute(exe);

		} catch (IOException e) {
			// When the flag is false, the failure is only logged and the build continues.
			if (flagFailIfExeFails) {
				throw new BuildException("Execute failed: " + e.toString(), e, getLocation());
			} else {
				log("Execute failed: " + e.toString(), Project.MSG_ERR);
			}
		} finally {
			// close the output file if required
			logFlush();
		}
	}

	public void setFailIfExecutionFails(boolean flagFailIfExeFails) {
		super.setFailIfExecutionFails(flagFailIfExeFails);
		// The local copy lets runExec choose between throwing and logging.
		this.flagFailIfExeFails = flagFailIfExeFails;
	}

}

package com.wellato.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both tasks from a build file, as Ant itself joins them.
 */
public class TasksTest {

	private static final String BUILD = "<project>\n"
			+ "<taskdef name='invokeshell' classname='com.wellato.ant.task.InvokeShell'/>\n"
			+ "<taskdef name='kscript' classname='com.wellato.ant.task.KScriptTask'/>\n"
			+ "<target name='windowsForm'><invokeshell><arg value='/c'/><arg value='echo.bat hello'/></invokeshell></target>\n"
			+ "<target name='batInLaterWord'><invokeshell><arg value='/c'/><arg value='echo.bat one.bat two.bat'/></invokeshell></target>\n"
			+ "<target name='noSlashC'><invokeshell><arg value='greet.sh'/><arg value='x.bat y.bat'/></invokeshell></target>\n"
			+ "<target name='script'><kscript executable='greet' resolveexecutable='true'><arg value='a'/><arg value='b'/></kscript></target>\n"
			+ "<target name='binary'><kscript executable='echo' binary='true' searchpath='true'><arg value='plain'/></kscript></target>\n"
			+ "<target name='cannotStart'><invokeshell failIfExecutionFails='${fail}'><arg value='/c'/><arg value='echo &quot;${nul}&quot;'/></invokeshell>"
			+ "<echo>went on</echo></target>\n"
			+ "</project>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Project project;

	private StringBuilder output;

	@Before
	public void setUp() throws Exception {
		File dir = folder.getRoot();
		File buildFile = new File(dir, "build.xml");
		Files.write(buildFile.toPath(), BUILD.getBytes("UTF-8"));
		File script = new File(dir, "greet.sh");
		Files.write(script.toPath(), "#!/bin/sh\necho \"greet got: $*\"\n".getBytes("UTF-8"));
		script.setExecutable(true);

		output = new StringBuilder();
		project = new Project();
		project.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent event) {
				if (event.getPriority() <= Project.MSG_INFO) {
					output.append(event.getMessage()).append('\n');
				}
			}
		});
		project.init();
		project.setUserProperty("nul", "\u0000");
		ProjectHelper.configureProject(project, buildFile);
		// Surefire's own basedir property would otherwise win over the build file's folder.
		project.setBaseDir(dir);
	}

	private String run(String target) {
		project.executeTarget(target);
		return output.toString();
	}

	@Test
	public void invokeShellRunsWindowsFormThroughUnixShell() {
		assertTrue(run("windowsForm"), output.toString().contains("hello\n"));
	}

	@Test
	public void invokeShellCutsBatFromFirstWordOnly() {
		assertTrue(run("batInLaterWord"), output.toString().contains("one.bat two.bat\n"));
	}

	@Test
	public void invokeShellLeavesArgumentsWithoutSlashC() {
		assertTrue(run("noSlashC"), output.toString().contains("greet got: x y.bat\n"));
	}

	@Test
	public void invokeShellThatCannotStartStopsBuildOnlyWhenAsked() {
		project.setUserProperty("fail", "false");
		run("cannotStart");
		assertTrue(output.toString(), output.toString().contains("Execute failed"));
		assertTrue(output.toString(), output.toString().contains("went on"));

		project.setUserProperty("fail", "true");
		output.setLength(0);
		try {
			run("cannotStart");
			fail("build went on");
		} catch (BuildException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Execute failed"));
		}
		assertEquals(-1, output.indexOf("went on"));
	}

	@Test
	public void kscriptRunsShellScriptOfTheName() {
		assertTrue(run("script"), output.toString().contains("greet got: a b\n"));
	}

	@Test
	public void kscriptRunsBinaryUnderItsOwnName() {
		assertTrue(run("binary"), output.toString().contains("plain\n"));
	}

}

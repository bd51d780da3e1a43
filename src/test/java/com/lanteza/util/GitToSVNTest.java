/*
 * Checks an Ant task that turns git history into revision properties by building small throwaway
 * git repositories, running Ant on the project's build.xml in a child JVM inside them, and parsing
 * the echoed properties. newRepo must run first in each test because it sets repo, the folder
 * where git and commit run. commit and branchedRepo shape the history. ant returns the raw output,
 * and props pulls the five git.* values out of a successful build for the assertions.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task as its users do: Ant's Main in a child JVM, started in a small git repository, on
 * the project's build.xml.
 */
public class GitToSVNTest
{
	/**
	 * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so each test
	 * can create its own "repo" folder once.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by newRepo and used as the working directory of every git call, so it must be assigned
	 * before commit or git runs.
	 */
	private File repo;


	////////////////////////////////////////////////////////////////////////
	// The jobs
	////////////////////////////////////////////////////////////////////////

	@Test
	public void currentBuildInfoAfterCutoffUsesTimestampAndWritesBuildInfo() throws Exception
	{
		newRepo();
		commit("2016-01-01T10:00:00", "first");
		// On develop the expected branch indicator is "d", and the build-info file gets that
		// suffix appended to the version ("2.1.0" becomes "2.1.0d").
		git(null, "checkout", "-q", "-b", "develop");
		commit("2020-05-05T12:34:56", "second");
		File info = new File(tmp.getRoot(), "build-info.txt");

		Map<String, String> p = props(ant(repo, "-DprojectVersion=2.1.0", "-DbuildInfo=" + info));
		String hash = git(null, "rev-parse", "HEAD");
		String date = git(null, "log", "-1", "--format=%ad");
		assertEquals("20200505123456", p.get("git.revision"));
		assertEquals("develop", p.get("git.branchName"));
		assertEquals("d", p.get("git.branchIndicator"));
		assertEquals(hash, p.get("git.hash"));
		assertEquals(date, p.get("git.date"));

		// The file is checked line by line, so both the order of entries and the exact " = "
		// spacing matter.
		assertEquals(Arrays.asList("version = 2.1.0d", "git.revision = 20200505123456", "git.branchName = develop",
				"git.hash = " + hash, "git.date = " + date), Files.readAllLines(info.toPath()));
	}

	@Test
	public void localChangesAddC() throws Exception
	{
		newRepo();
		commit("2020-05-05T12:34:56", "first");
		git(null, "checkout", "-q", "-b", "develop");
		Files.write(new File(repo, "file.txt").toPath(), "changed\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("dc", props(ant(repo)).get("git.branchIndicator"));

		git(null, "add", "file.txt");
		assertEquals("dc", props(ant(repo)).get("git.branchIndicator"));
	}

	@Test
	public void headBeforeCutoffGivesSvnLikeNumber() throws Exception
	{
		newRepo();
		commit("2016-01-01T10:00:00", "first");
		commit("2016-02-01T10:00:00", "second");
		commit("2016-03-10T10:00:00", "third");

		Map<String, String> p = props(ant(repo));
		assertEquals("17047", p.get("git.revision"));
		assertEquals("master", p.get("git.branchName"));
		// Master gets an empty indicator, which props can only read because of the -1 split limit.
		assertEquals("", p.get("git.branchIndicator"));
		assertEquals(git(null, "rev-parse", "HEAD"), p.get("git.hash"));
	}

	@Test
	public void outsideGitRepositoryFailsWithTaskMessage() throws Exception
	{
		// A plain folder with no .git, so the task's git call fails and the build reports the
		// task's own message.
		String out = ant(tmp.newFolder("plain"));
		assertTrue(out, out.contains("BUILD FAILED"));
		assertTrue(out, out.contains("Unable to get the list of commits, turn on verbose=true and try again"));
	}

	@Test
	public void findHashPicksBestRemoteBranch() throws Exception
	{
		String[] hashes = branchedRepo();

		Map<String, String> p = props(ant(repo, "findHash", "-Dhash=" + hashes[0].substring(0, 8)));
		assertEquals("20190101100000", p.get("git.revision"));
		assertEquals(hashes[0], p.get("git.hash"));
		assertEquals("Tue Jan 1 10:00:00 2019 +0000", p.get("git.date"));
		assertEquals("origin/master", p.get("git.branchName"));
		assertEquals("", p.get("git.branchIndicator"));

		p = props(ant(repo, "findHash", "-Dhash=" + hashes[3].substring(0, 8)));
		assertEquals("20190401100000", p.get("git.revision"));
		assertEquals("origin/release/1.0", p.get("git.branchName"));
		assertEquals("r", p.get("git.branchIndicator"));
	}

	@Test
	public void findHashOfUnknownHashGivesUnknown() throws Exception
	{
		branchedRepo();

		// For a hash that is in no branch, every property comes back as the fixed values asserted
		// below.
		Map<String, String> p = props(ant(repo, "findHash", "-Dhash=deadbeef"));
		assertEquals("999999", p.get("git.revision"));
		assertEquals("badface2", p.get("git.hash"));
		assertEquals("Unknown", p.get("git.branchName"));
		assertEquals("x", p.get("git.branchIndicator"));
	}

	@Test
	public void findRevisionGivesThatCommit() throws Exception
	{
		String[] hashes = branchedRepo();

		Map<String, String> p = props(ant(repo, "findRevision", "-Drevision=17046"));
		assertEquals("17046", p.get("git.revision"));
		assertEquals(hashes[1], p.get("git.hash"));
		assertEquals("Fri Feb 1 10:00:00 2019 +0000", p.get("git.date"));
		assertEquals("origin/master", p.get("git.branchName"));
	}

	@Test
	public void oneLineModeGivesSameProperties() throws Exception
	{
		newRepo();
		commit("2016-01-01T10:00:00", "first");
		commit("2020-05-05T12:34:56", "second");

		Map<String, String> multi = props(ant(repo));
		assertEquals("20200505123456", multi.get("git.revision"));
		// Same repository with one-line mode off; the whole property map must match the default
		// run exactly.
		assertEquals(multi, props(ant(repo, "-Dmultiline=false")));
	}

	@Test
	public void verboseListsCommitsWithShortOrLongHash() throws Exception
	{
		newRepo();
		commit("2016-01-01T10:00:00", "first");
		commit("2020-05-05T12:34:56", "second");
		String first = git(null, "rev-parse", "HEAD~1");

		// Without verbose there is no commit listing. With it, each line shows the number, a
		// 7-character hash prefix or the full hash when longHash is set, and the message.
		assertFalse(ant(repo).contains("17045 "));
		assertTrue(ant(repo, "-Dverbose=true").contains("] 17045 " + first.substring(0, 7) + " first"));
		assertTrue(ant(repo, "-Dverbose=true", "-DlongHash=true").contains("] 17045 " + first + " first"));
	}


	////////////////////////////////////////////////////////////////////////
	// Helpers
	////////////////////////////////////////////////////////////////////////

	private void newRepo() throws Exception
	{
		repo = tmp.newFolder("repo");
		// -b master fixes the first branch name whatever git's configured default is, which the
		// "master" assertions rely on.
		git(null, "init", "-q", "-b", "master");
	}

	/** Commits file.txt with the message as its content, at date (UTC). */
	private void commit(String date, String message) throws Exception
	{
		Files.write(new File(repo, "file.txt").toPath(), message.getBytes(StandardCharsets.UTF_8));
		git(null, "add", "file.txt");
		git(date, "commit", "-q", "-m", message);
	}

	/**
	 * Commits on master, develop and release/1.0, all pushed to a bare origin, with develop checked
	 * out. Returns the hashes: two on master, one more on develop, one more on the release branch.
	 */
	private String[] branchedRepo() throws Exception
	{
		newRepo();
		commit("2019-01-01T10:00:00", "first");
		commit("2019-02-01T10:00:00", "second");
		git(null, "checkout", "-q", "-b", "develop");
		commit("2019-03-01T10:00:00", "third");
		git(null, "checkout", "-q", "-b", "release/1.0");
		commit("2019-04-01T10:00:00", "fourth");
		// Logged from release/1.0, which contains all four commits, and reversed so index 0 is
		// "first" and index 3 is "fourth".
		String[] hashes = git(null, "log", "--reverse", "--format=%H").split("\n");
		git(null, "checkout", "-q", "develop");

		File origin = tmp.newFolder("origin.git");
		git(null, "init", "-q", "--bare", origin.getPath());
		git(null, "remote", "add", "origin", origin.getPath());
		git(null, "push", "-q", "origin", "master", "develop", "release/1.0");
		return hashes;
	}

	/** Runs git in the repository, dating the commit (UTC) when date is given, and returns its trimmed output. */
	private String git(String date, String... args) throws Exception
	{
		// Passes the identity with -c so commits work on machines with no git user configured.
		List<String> cmd = new ArrayList<String>(Arrays.asList("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(repo).redirectErrorStream(true);
		if (date != null)
		{
			// Author and committer dates are both fixed so %ad output and the date-based revision
			// don't depend on the clock.
			pb.environment().put("GIT_AUTHOR_DATE", date + " +0000");
			pb.environment().put("GIT_COMMITTER_DATE", date + " +0000");
		}
		Process p = pb.start();
		String out = read(p.getInputStream());
		assertEquals(cmd + ": " + out, 0, p.waitFor());
		// Trimmed so single-line results such as hashes compare equal to property values without a
		// trailing newline.
		return out.trim();
	}

	/** Runs Ant's Main in a child JVM started in dir, on the project's build.xml, and returns what it printed. */
	private static String ant(File dir, String... args) throws Exception
	{
		// Builds the child classpath from the locations Ant's classes were loaded from, so no
		// separate Ant install is needed.
		String classPath = jarOf(org.apache.tools.ant.Main.class) + File.pathSeparator
				+ jarOf(org.apache.tools.ant.launch.AntMain.class);
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
				"org.apache.tools.ant.Main", "-f", new File("build.xml").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = read(p.getInputStream());
		// The exit code is ignored on purpose, since failure tests inspect the printed output
		// instead.
		p.waitFor();
		return out;
	}

	private static String jarOf(Class<?> c) throws Exception
	{
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** The five properties that build.xml echoes, from a build that succeeded. */
	private static Map<String, String> props(String out)
	{
		assertTrue(out, out.contains("BUILD SUCCESSFUL"));
		Map<String, String> props = new HashMap<String, String>();
		for (String line : out.split("\\r?\\n"))
		{
			int index = line.indexOf("[echo] git.");
			if (index >= 0)
			{
				// index + 7 skips "[echo] " so keys keep their "git." prefix. The -1 limit keeps a
				// trailing empty value: "git.branchIndicator = " splits into the key and "".
				String[] pair = line.substring(index + 7).split(" = ", -1);
				props.put(pair[0], pair[1]);
			}
		}
		// Exactly five distinct keys must be found; a repeated key would overwrite and fail this
		// count.
		assertEquals(out, 5, props.size());
		return props;
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until end of stream before the caller waits for the process, so a full output pipe
		// cannot stall the child.
		for (int n; (n = in.read(buffer)) > 0; )
		{
			b.write(buffer, 0, n);
		}
		return b.toString("UTF-8");
	}
}

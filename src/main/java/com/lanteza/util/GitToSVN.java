package com.lanteza.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that makes Git look like SVN.  It derives an SVN-like revision number, the branch name,
 * a branch indicator, the commit hash and the commit date from git, and publishes them as Ant
 * project properties (optionally also writing them to a build info file).
 */
public class GitToSVN extends Task 
{
	static final String GIT_CMD = "git";
	
	/**
	 * Added to each commit's 1-based position in the log, so revision numbers continue above this
	 * value.
	 */
	public final int GIT_REVS_BEFORE_START = 17044;
	static final int BUILD_NUMBER_UNKNOWN = 999999;
	static final int BUILD_NUMBER_LOCAL = 999998;

	
	static final String BRANCH_NAME_UNKNOWN="Unknown";
	static final String BRANCH_INDCIATOR_UKNOWN="x";
	static final String BRANCH_INDCIATOR_DEVELOP="d";
	static final String BRANCH_INDCIATOR_MASTER="";  //No indcator
	static final String BRANCH_INDCIATOR_FEATURE="f";
	static final String BRANCH_INDCIATOR_RELEASE="r";
	static final String BRANCH_INDCIATOR_UPADTE="u";
	
	public static final String BRANCH_INDICATOR_PROPERTY_NAME = "git.branchIndicator";
	public static final String BRANCH_NAME_PROPERTY_NAME = "git.branchName" ;
	public static final String REVISION_PROPERTY_NAME = "git.revision";
	public static final String UPDATED_REVISION_PROPERTY_NAME = "git.revisionUpdated";
	public static final String HASH_PROPERTY_NAME = "git.hash";
	public static final String DATE_PROPERTY_NAME = "git.date";
	
	private List<Commit> commits=null;

	private boolean multiLine = true;
	private boolean debug = false;		//off by default
	
	private boolean longHash = false;
	private boolean skipRevision = true;
	private boolean skipBranchSearch = true;
	
	private String projectVersion = "9.9.9.99";
	private String findHash = null;
	
	private long findRevision = -1;
	private String saveBuildInfoFile = null;
	
	private Date newBuildStrategyCutoffDate = new Date(1521309600000L);
	private boolean useNewBuildStrategy = false;
	
	// date format for commits
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
	
	// date format for version numbers
	public final SimpleDateFormat versionNumberDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

	private String branchIndicator=BRANCH_INDCIATOR_UKNOWN;
	private String branchName=BRANCH_NAME_UNKNOWN;
	private String revision=null;
	private String date=null;
	private String hash=null;
	private boolean unstagedChanges=false;
	private boolean stagedChanges=false;

	public GitToSVN()
	{
		super();
		setDescription("Northwind Git to SVN tool");
	}

	
	/**
	 * Called by Ant
	 * @param debug - should we be verbose - makes the output noisy
	 */
	public void setVerbose(boolean debug)
	{
		this.debug = debug;
		if (this.debug)
		{
			logInfo("Verbose is on");
		}
	}	
	
	/**
	 * Called by Ant to enable multiline mode (better logging for humans, less
	 * better for parsing)
	 * @param multiline - true to turn on multiline mode - makes the output noisier
	 */
	public void setMultiline(boolean multiline)
	{
		this.multiLine = multiline;
		if (!this.multiLine)
		{
			logInfo("multiline is off");
		}
	}

	/**
	 * Called by Ant
	 * @param longHash - true to show the full hash instead of the short one when printing commits
	 */
	public void setLongHash(boolean longHash)
	{
		this.longHash=longHash;
	}

	/**
	 * Called by Ant. The flag is stored but not currently used.
	 * 
	 * @param skipRevision true/false to turn off/on.
	 */
	public void setSkipRevision(boolean skipRevision)
	{
		this.skipRevision=skipRevision;
	}
	

	/**
	 * Called by Ant. The flag is stored but not currently used.
	 * 
	 * @param skipBranchSearch  true/false to turn off/on.
	 */
	public void setSkipBranchSearch(boolean skipBranchSearch)
	{
		this.skipBranchSearch=skipBranchSearch;
	}
	
	
	/**
	 * Called by Ant
	 * @param version - The version numbers before the branch prefix.
	 */
	public void setProjectVersion(String version)
	{
		projectVersion = version.trim();
	}

	
	/**
	 * Called by Ant
	 * @param hash - The hash you want to get info about.
	 */
	public void setFindHash(String hash)
	{
		findHash = hash.trim();
	}

	
	/**
	 * Called by Ant
	 * @param index - The revision number you want to find.
	 */
	public void setFindRevision(int index)
	{
		findRevision = index;
	}


	/**
	 * Called by Ant
	 * @param fileName - The file the build info is written to
	 */
	public void setSaveBuildInfo(String fileName)
	{
		saveBuildInfoFile = fileName.trim();
	}

	
	@Override
	public void execute() throws BuildException 
	{
		// Must run before findByHash, which picks the revision format from this flag.
		useNewBuildStrategy = isNewVersion();
		
		boolean findSomething = findHash != null || 
		 						findRevision != -1;

		// Loaded before any lookup. A failed git log stops the build with a BuildException.
		getCommits();
		
		if (!findSomething)
		{
			getCurrentBranchAndIndicators();
			getCurrentRevision();
		}
		else
		{
			logDebug("Skipping revision calculation.");
			
			if (findRevision != -1)			// must be checked first
			{
				findRevision();
			}
			else if (findHash != null)
			{
				findHash();
			}
		}

		setProjectProperties();
	}

	////////////////////////////////////////////////////////////////////////
	// Log Methods
	////////////////////////////////////////////////////////////////////////
	private void logInfo(String text)
	{
		log(text);
	}
	
	
	private void logDebug(String text)
	{
		if (debug)
		{
			log(text);
		}
	}
	
	
	private void logError(String text)
	{
		logError(text, null);
	}
	
	private void logError(String text, Exception t)
	{
		log("Error: " + text + " " + ((t == null) ?  "" : t.toString()));
		
		if (t != null)
		{
			t.printStackTrace();
		}
	}

		
	
	////////////////////////////////////////////////////////////////////////
	// Internal Workings
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Once we have the branch name, branch indicator, hash, revision, and date, we set all of
	 * the corresponding properties on the project.  They can then be accessed from the build.xml file:
	 * 
	 *   <property name="foo.bar" value="${git.revision}" description="do it in style"/>
	 *   <echo message="${git.revision} -> ${foo.bar}" />
	 */
	private void setProjectProperties()
	{
		Project p = getProject();
		
		/*
		 * Set the Project Variables
		 */
		p.setProperty(BRANCH_INDICATOR_PROPERTY_NAME, branchIndicator);
		logDebug("Set property: " + GitToSVN.BRANCH_INDICATOR_PROPERTY_NAME + " to '" + branchIndicator + "'");
		
		p.setProperty(BRANCH_NAME_PROPERTY_NAME, branchName);
		logDebug("Set Property: " + GitToSVN.BRANCH_NAME_PROPERTY_NAME + " to '" + branchName + "'");
		
		p.setProperty(REVISION_PROPERTY_NAME, revision);
		logDebug("Set Property: " + GitToSVN.REVISION_PROPERTY_NAME + " to '" + revision + "'");
	
		p.setProperty(HASH_PROPERTY_NAME, hash);
		logDebug("Set Property: " + GitToSVN.HASH_PROPERTY_NAME + " to '" + hash + "'");
		
		p.setProperty(DATE_PROPERTY_NAME, date);
		logDebug("Set Property: " + GitToSVN.DATE_PROPERTY_NAME + " to '" + date + "'");
		
		projectVersion += branchIndicator;
		logDebug("     Version: " + projectVersion);

		if (saveBuildInfoFile != null && saveBuildInfoFile.length() > 0)
		{
			BufferedWriter out = null;
			try
			{
				logInfo("Writing build info to '" + saveBuildInfoFile + "'");
				
				// false means the file is overwritten, not appended to.
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(saveBuildInfoFile), false)));

				out.write("version = " + projectVersion + System.getProperty("line.separator"));
				out.write(REVISION_PROPERTY_NAME + " = " + revision + System.getProperty("line.separator"));
				out.write(BRANCH_NAME_PROPERTY_NAME + " = " + branchName + System.getProperty("line.separator"));
				out.write(HASH_PROPERTY_NAME + " = " + hash + System.getProperty("line.separator"));
				out.write(DATE_PROPERTY_NAME + " = " + date + System.getProperty("line.separator"));
				
			}
			catch (Exception e)
			{
				throw new BuildException("Unable to write to '" + saveBuildInfoFile + "' " + e.toString());
			}
			finally
			{
				if (out != null)
				{
					try { out.close(); } catch (Exception e) {}
				}
			}
		}

	}
	
	
	/**
	 * This method finds the hash the matches the revision on the command line --findRevision=revNum.
	 *
	 */
	private void findRevision()
	{
		Commit commit = null;
		
		logDebug("Looking for Revision: " + findRevision);
		
		if (useNewBuildStrategy)
		{
			
		}

		for (Commit c : commits)
		{
			if (c.commit == findRevision)
			{
				logDebug("Found commit with revision. " + " " + c.toString());
				commit = c;
				break;
			}
		}
		
		if (commit != null)
		{
			getHashInfo(commit.hash);
			revision = "" + commit.commit;
			date = commit.date;
			hash = commit.hash;
		}
	}
	
	
	/**
	 * This method finds the hash that came in on the command line --findHash=<hash>
	 *
	 */
	private void findHash()
	{
		logDebug("Looking for Hash: " + findHash);
		
		findByHash(findHash);
		getHashInfo(findHash);
	}
	
	
	/**
	 * Picks the best remote branch containing the hash and sets the branch name and indicator from it.
	 * @param hash
	 */
	private void getHashInfo(String hash)
	{
		logDebug("Getting info for hash: " + hash);
		
		GitBranchContainsCmd containsCmd = new GitBranchContainsCmd();
		containsCmd.setCommitHash(hash);
		containsCmd.go();
		
		String newBranchName = null;
		String indicator = null;
		
		List<String> branchList = containsCmd.getBranchList();
		int listSize = branchList.size();
		
		// No remote branch contains the hash: the branch stays "Unknown" and the indicator "x".
		if (listSize == 0)
		{
			return;
		}
		
		if (listSize > 1)
		{
			String masterBranchName = null;
			String developBranchName = null;
			List<String> releaseBranches = new ArrayList<String>();
			List<String> updateBranches = new ArrayList<String>();
			List<String> featureBranches = new ArrayList<String>();

			List<String> otherBranches = new ArrayList<String>();
			
			logInfo("Commit is in multiple branches.  Looking for best one.");
			for (String b : branchList)
			{			
				// Matches by substring, so a name goes into the first bucket whose word it
				// contains: "origin/feature/update-x" goes to updateBranches, not featureBranches.
				if (b.contains("master"))
				{
					masterBranchName = b;
					continue;
				}

				if (b.contains("develop"))
				{
					developBranchName = b;
					continue;
				}
				
				if (b.contains("release"))
				{
					releaseBranches.add(b);
					continue;
				}
				
				if (b.contains("update"))
				{
					updateBranches.add(b);
					continue;
				}
				
				if (b.contains("feature"))
				{
					featureBranches.add(b);
					continue;
				}
				
				otherBranches.add(b);
			}
			
			// Preference order is master, release, update, feature, develop, then anything else.
			// Within a list, the first one git printed wins.
			if (masterBranchName != null)
			{
				newBranchName = masterBranchName;
				masterBranchName = null;
			}
			else if (releaseBranches.size() > 0)
			{
				newBranchName = releaseBranches.remove(0);
			}
			else if (updateBranches.size() > 0)
			{
				newBranchName = updateBranches.remove(0);
			}
			else if (featureBranches.size() > 0)
			{
				newBranchName = featureBranches.remove(0);
			}
			else if (developBranchName != null)
			{
				newBranchName = developBranchName;
				// Cleared so develop is not listed again below as an alternative.
				developBranchName = null;
			}
			else
			{
				// Cannot be empty here, because more than one branch was listed and every other
				// bucket is empty.
				newBranchName = otherBranches.remove(0);
			}
			
			logInfo("Other Possible branchs that contain the commit");
			for (String b : releaseBranches)
			{
				logInfo("r   " + b);
			}
			
			for (String b : updateBranches)
			{
				logInfo("u   " + b);
				
			}
			
			for (String b : featureBranches)
			{
				logInfo("f   " + b);
			}
			
			if (developBranchName != null)
			{
				logInfo("d   " + developBranchName);
				
			}
			
			for (String b : otherBranches)
			{
				logInfo("o   " + b);
			}
		}
		else
		{
			// A single branch is taken as is.
			newBranchName = branchList.get(0);
		}
		
		branchName = newBranchName;
		branchIndicator = branchToIndicator(branchName);
	}
	
	
	/**
	 * This method sets the indicator and the branch name from the Git command symbolic-ref
	 * 
	 */
	private void getCurrentBranchAndIndicators()
	{
		GitCmdRunner g = new GitCurrentBranchCmd();
		g.go();
		
		// symbolic-ref -q exits non-zero with no output on a detached HEAD. The defaults "x" and
		// "Unknown" then remain.
		if (g.getGitState() == GitState.DONE)
		{
			branchIndicator = ((GitCurrentBranchCmd) g).getBranchIndicator();
			branchName = ((GitCurrentBranchCmd) g).getBranchName();
		}
		
		g = new GitUnstagedModifiedCmd();
		g.go();
		
		// Non-zero means unindexed changes. The code starts at -1, so if git could not be run at
		// all, this also counts as changes.
		int exitCode = g.getExitCode();
		if (exitCode != 0)
		{
			unstagedChanges = true;
		}
		
		g = new GitStagedModifiedCmd();
		g.go();
		
		exitCode = g.getExitCode();
		if (exitCode != 0)
		{
			stagedChanges = true;
		}
		
		if (stagedChanges || unstagedChanges)
		{
			// E.g. develop with local edits gives "dc", and master gives just "c".
			branchIndicator += "c";
		}
				
	}


	/**
	 * Gets the commit hash, then does a reverse lookup to find the revision number (the line number from
	 * the git log command.
	 */
	private void getCurrentRevision()
	{
		GitCmdRunner g = new GitCurrentCommitCmd();
		g.go();
		
		String hash = ((GitCurrentCommitCmd) g).getCommitHash();
		logDebug("Current Commit Hash is: " + hash);

		findByHash(hash);
	}

	
	/**
	 * Since git use hashes instead of numbers to identity line of changes, we have to scan all the lines we got
	 * from the git log command and pull out where the hash fits.
	 * 
	 * @param hashToFind
	 */
	private void findByHash(String hashToFind)
	{
		Commit currentCommit = null;
		
		for (Commit c : commits)
		{
			// Prefix match, so a short hash works. The oldest matching commit wins.
			if (c.getHash().startsWith(hashToFind))
			{
				currentCommit = c;
				logDebug("Found commit : " + c.longString());
				break;
			}
		}

		// only print this once
		logDebug("Use new creation strat: " + useNewBuildStrategy);
		
		if (currentCommit == null)
		{
			// When nothing is found, the date is the current local time, in a different format
			// from commit dates.
			SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = d.format(new Date());
			if (findHash == null)
			{
				if (useNewBuildStrategy)
				{
					revision = "hashNotFound";
					hash = "badface";
					logDebug("Using commit size: " + revision);
				}
				else
				{
					// The hash is not in the listed window. This equals the number of the newest
					// listed commit, e.g. 300 listed commits give 300 + 17044 = 17344.
					revision = "" + (0 + commits.size() + GIT_REVS_BEFORE_START);
					hash = "badface";
					logDebug("Using commit size: " + revision);
				}
			}
			else
			{
				logError("Didn't find commit: " + findHash);
				// An explicit findHash request that matched nothing.
				revision = "" + BUILD_NUMBER_UNKNOWN;
				hash = "badface2";
			}
		}
		else
		{
			if (useNewBuildStrategy)
			{
				// The revision becomes the commit's timestamp, e.g. a commit dated "Mon Mar 5
				// 10:00:00 2018" yields "20180305100000".
				revision = versionNumberDateFormatter.format(currentCommit.getParsedDate());
				date = currentCommit.date;
				hash = currentCommit.hash;				
			}
			else
			{
				revision = "" + currentCommit.commit;
				date = currentCommit.date;
				hash = currentCommit.hash;
			}
		}
	}
	
	/**
	 * This method will get all the commit comments, hash, and dates for all the commits
	 *
	 */
	private void getCommits()
	{
		GitCommitListCmd g = new GitCommitListCmd();
		g.go();
		
		if (g.getGitState() == GitState.DONE)
		{
			commits = ((GitCommitListCmd) g).getCommits();
		}
		else
		{
			logError("Unable to get git commits");
			throw new BuildException("Unable to get the list of commits, turn on verbose=true and try again");
		}
	}
	

	private String branchToIndicator(String branchName)
	{
		String branchIndicator = BRANCH_INDCIATOR_UKNOWN;
		
		if (branchName.contains("develop"))
		{
			branchIndicator = BRANCH_INDCIATOR_DEVELOP;
		}
		else if (branchName.contains("master"))
		{
			branchIndicator = BRANCH_INDCIATOR_MASTER;
		}
		else if (branchName.contains("feature"))
		{
			branchIndicator = BRANCH_INDCIATOR_FEATURE;
		}	
		else if (branchName.contains("release"))
		{
			branchIndicator = BRANCH_INDCIATOR_RELEASE;
		}
		else if (branchName.contains("update"))
		{
			branchIndicator = BRANCH_INDCIATOR_UPADTE;
		}
		
		return branchIndicator;
	}
	
			
	private boolean isNewVersion()
	{
		GitNewestCommit n = new GitNewestCommit();
		n.go();
		// The commit is null when git failed, and the date is null when git show printed no Date line.
		if (n.commit != null && n.commit.date != null)
		{
	        try
	        {
				// True only when the newest commit is dated after newBuildStrategyCutoffDate. No date
				// or a parse failure gives false.
				if (newBuildStrategyCutoffDate.before(n.commit.getParsedDate()))
				{
					return true;
				}
				else
				{
					return false;
				}
	        }
	        catch (Exception e)
	        {
	        	logError("Error parsing date: " + e.toString());
	        	return false;
	        }
		}
		else
		{
			return false;
		}
			
	}

	/*
	 * Internal Classes
	 */
	enum GitState
	{
		WAITING, READY, DONE, ERROR
	}
	
	enum CommitReadState
	{
		HASH, MERGE, AUTHOR, DATE, COMMENT
	}
	
	
	@SuppressWarnings("unused")
	private class Commit implements Comparable<Commit>
	{
		private int commit = 0;
		private String hash = null;
		private String merge = null;
		private String author = null;
		private String date = null;
		private String comment = null;
		private Date parsedDate = null;
		
		public int compareTo(Commit c)
		{
			// Both commits need a parsed date. Ordering is by commit time, not by revision.
			return parsedDate.compareTo(c.getParsedDate());
		}
		
		public void setCommit(int commit)
		{
			this.commit = commit;
		}
		public int getCommit()
		{
			return commit;
		}
		
		public void setHash(String hash)
		{
			this.hash = hash.trim();
		}
		public String getHash()
		{
			return hash;
		}
		
		public void setMerge(String merge)
		{
			this.merge = merge.trim();
		}
		public String getMerge()
		{
			return merge;
		}
		
		
		public void setAuthor(String author)
		{
			this.author = author.trim();
		}
		public String getAuthor()
		{
			return author;
		}
		
		
		public void setDate(String date)
		{
			this.date = date.trim();
			// A date that fails to parse is only logged and leaves parsedDate null.
			try
			{
				// save parsed date to use for compareTo()
				parsedDate = dateFormat.parse(this.date);
			}
			catch (Exception e)
			{
				logError("Error parsing date: " + e.toString());
			}
		}
		public Date getParsedDate()
		{
			return parsedDate;
		}
		public String getDate()
		{
			return date;
		}
		
		public void addComment(String comment)
		{
			String t = comment.trim();
			
			if (this.comment == null)
			{
				this.comment = t;
			}
			else
			{
				// Additional lines are joined with "\n".
				this.comment += "\n" + t;
			}
		}
		public String getComment()
		{
			return comment;
		}
	
		public String toString()
		{
			// The short form needs a hash of at least 7 characters.
			return commit + " " + (longHash ? hash : hash.substring(0, 7)) + " " + comment;
		}
		
		public String longString()
		{
			StringBuilder b = new StringBuilder("\nCommit : " + commit);
			b.append("\nHash   : " + hash);
			
			if (merge != null)
			{
				b.append("\nMerge  : " + merge);
			}
			
			b.append("\nAuthor : " + author);
			b.append("\nDate   : " + date);
			b.append("\n" + comment);
			
			return b.toString();
		}
		
	}
	
	
	/*
	 * Internal Classes
	 */
	private abstract class GitCmdRunner
	{
		private Process git = null;
		BufferedReader gitOut = null;
		BufferedReader gitErr = null;
		GitState gitState = GitState.WAITING;
		int gitExitCode = -1;

		
		public GitCmdRunner()
		{
		}
		
		
		public int getExitCode()
		{
			return gitExitCode;
		}
		
		
		public boolean done()
		{
			return (gitState == GitState.DONE || gitState == GitState.ERROR);
		}
		
		
		//Starts the current command we have
		public void go()
		{
			whatAreWeDoing();
			
			String[] cmdWithArgs = getCmd();
			
			if (debug)
			{
				String logString = "";
				for (int i = 0; i < cmdWithArgs.length; i++)
				{
					logString += " " + cmdWithArgs[i];
				}
				logDebug("Calling: " + logString);
			}
			
			ProcessBuilder pb = new ProcessBuilder(cmdWithArgs);
			
			try 
			{
				git = pb.start();
				
				gitErr = new BufferedReader(new InputStreamReader(git.getErrorStream()));
				gitOut = new BufferedReader(new InputStreamReader(git.getInputStream()));
										
				boolean done=false;
				
				while (!done)
				{
					setGitState();
					
					switch (gitState)
					{
						case DONE:
						{
							done=true;
							break;
						}
						
						case ERROR:
						{						
							while (gitErr.ready())
							{
								String line = gitErr.readLine();
								logError(line);
							}
							
							done=true;
							break;
						}
						
						case READY:
						{
							String line = gitOut.readLine();
							lineAvailable(line);
							break;
						}
						
						case WAITING:
						{
							break;
						}
					}

				} 
				
				cmdDone();
				
				while (gitErr.ready())
				{
					String line = gitErr.readLine();
					logError(line);
				}
				

			}
			catch (Exception e)
			{
				// Failures to start or read git are only logged, never thrown. Callers see them
				// only through getGitState() and getExitCode().
				logError("General exception: " + e.toString());
				e.printStackTrace();
			}
			finally
			{
				if (git != null)
				{
					try
					{
						// Also reached when git has already exited. It ends a process that is
						// still running after an ERROR.
						git.destroy();
					}
					catch (Exception e)
					{
						logError("Closing git process. ", e);
					}
					finally
					{
						git = null;
					}
				}
				
				if (gitOut != null)
				{
					try
					{
						gitOut.close();
					}
					catch (Exception e)
					{
						logError("Closing git standard out.", e);
					}
					finally
					{
						gitOut = null;
					}
				}

				if (gitErr != null)
				{
					try
					{
						gitErr.close();
					}
					catch (Exception e)
					{
						logError("Closing git error out.", e);
					}
					finally
					{
						gitErr = null;
					}
				}				
			}				
		}
		
		public GitState getGitState()
		{
			return gitState;
		}


		/**
		 * Hooks for subclasses: whatAreWeDoing runs first, getCmd supplies the argument vector,
		 * lineAvailable gets each stdout line, and cmdDone runs after the read loop.
		 */
		protected abstract void whatAreWeDoing();
		
		protected abstract String[] getCmd();
		
		protected abstract void  lineAvailable(String line);
		
		protected void cmdDone()
		{
			logDebug("Git Cmd Done");
		}

		/*
		 * Gives us the state of the execution of the git command NOT the state of the command
		 * that has been run.  These enum can be used to process the out buffers
		 */
		private void setGitState()
		{		
			if (git != null)
			{
				gitState = GitState.WAITING;
				
				while (true)
				{
					try
					{
						// Stdout is checked before stderr and before the exit code, so buffered
						// output is consumed before the command counts as finished.
						if (gitOut.ready())
						{
							gitState = GitState.READY;
							break;
						}
						
						if (gitErr.ready())
						{
							// Any stderr output counts as ERROR, even while git is still running.
							// go() then logs stderr and stops reading.
							gitState = GitState.ERROR;
							break;
						}
					}
					catch (Exception e)
					{
						logError("setState() output", e);
						gitState = GitState.ERROR;
					}
					
					try
					{
						// exitValue() throws IllegalThreadStateException while git is still
						// running. That lands in the catch below, and the loop keeps polling every
						// 5 ms.
						gitExitCode = git.exitValue();
						logDebug("Git has exited: " + gitExitCode);
						
						if (gitExitCode != 0)
						{
							gitState = GitState.ERROR;
						}
						else
						{
							gitState = GitState.DONE;
						}
					}
					catch (Exception e)
					{
						logDebug("Waiting on Git");
					}
					
					if (gitState != GitState.WAITING)
					{
						break;
					}
					
					try
					{
						Thread.sleep(5);
					}
					catch (Exception e)
					{
						logError("Waiting WTF!", e);
					}
					
				}
			}
			else
			{
				// No process was started, so there is nothing left to wait for.
				gitState = GitState.DONE;
			}
		}
	}
	
	private class GitCommitListCmd extends GitCmdRunner
	{
		/**
		 * Start date for the log, so git only reads the commits made since then.
		 */
		final String CMD = "log";
		
		/**
		 * Passed as --since, so commits before this moment are not numbered.
		 */
		public final String GIT_START_DATE = "2015-11-12T00:00:00-7:00";
		public final String ONELINE_OPTION = "--pretty=tformat:%H %ad%x09%s";
		public final String REMOTE_BUILD = "--remotes=origin";  //Not used yet, but think about it.
		
		/**
		 * Revision numbers are positions in this output, so changing --since, --all, --date-order
		 * or --reverse renumbers every commit.
		 */
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														"--no-pager",
														CMD, 
														"--since=" + GIT_START_DATE,
														"--all",
														"--date-order",
														"--reverse"};
		
		private CommitReadState state = CommitReadState.HASH;
		
		private List<Commit> commits = new LinkedList<Commit>();
		private Commit commit = null;
		
		
		public List<Commit> getCommits()
		{
			return commits;
		}


		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Getting the list of commits in the repo");
		}
		
		
		@Override
		protected String[] getCmd()
		{
			String[] cmdWithArgs=null;
			
			if (!multiLine)
			{
				
				// One-line mode adds ONELINE_OPTION, so each line is "<hash> <date>\t<subject>".
				cmdWithArgs = new String[CMD_WITH_OPTIONS.length  + 1];
				
				for(int i = 0; i < CMD_WITH_OPTIONS.length; i++)
				{
					cmdWithArgs[i] = CMD_WITH_OPTIONS[i];
				}
				
				cmdWithArgs[CMD_WITH_OPTIONS.length] = ONELINE_OPTION;
			}
			else
			{
				cmdWithArgs = CMD_WITH_OPTIONS;
			}
			
			return cmdWithArgs;
		}
		
		
		@Override
		protected void lineAvailable(String line)
		{
			// Blank lines that git log puts around the message are dropped here, so the state
			// machine only sees header and text lines.
			if (line.isEmpty())
			{
				return;
			}
			
			if (!multiLine)
			{
				if (commit != null)
				{
					commits.add(commit);
					logDebug(commit.toString());

				}
				
				// The hash ends at the first space, the date (as the multi-line log prints it) at the
				// tab, and the rest is the subject.
				int index = line.indexOf(" ");
				int tab = line.indexOf("\t");

				
				commit = new Commit();
				// Numbers by the same position rule as the multi-line parser: the first one-line
				// entry becomes 17045.
				commit.setCommit(commits.size() + GIT_REVS_BEFORE_START + 1);

				commit.setHash(line.substring(0, index));
				commit.setDate(line.substring(index + 1, tab));
				commit.addComment(line.substring(tab + 1));
			}
			else
			{
				switch (state)
				{
					case HASH:
					{
						if (line.startsWith("commit"))
						{
							if (commit != null)
							{
								commits.add(commit);
								logDebug(commit.toString());
							}
							
							int index = line.indexOf(" ");

							
							commit = new Commit();
							// Commits arrive oldest first (--reverse), and the current commit is
							// only added when the next header arrives, so size() counts the
							// earlier commits. With the 17044 offset the first commit gets 17045
							// and the second 17046.
							commit.setCommit(commits.size() + 1 + GIT_REVS_BEFORE_START);

							commit.setHash(line.substring(index + 1));
							
							state = CommitReadState.MERGE;
						}
						else
						{
							// These are extra message lines of the current commit. A message line
							// that itself starts with "commit" would be taken as a new header.
							commit.addComment(line);
						}
						
						break;
					}
					
					
					// Falls through to AUTHOR when the line is not a merge marker, so that same
					// line is parsed as the author. Only a "Merge" line uses up an extra line
					// here.
					case MERGE:
					{	
						state = CommitReadState.AUTHOR;
						//There will be no merge marker for non-merge commits
						if (line.startsWith("Merge"))
						{
							int index = line.indexOf(" ");
							
							commit.setMerge(line.substring(index + 1));
							break;
						}
					}
					
					
					case AUTHOR:
					{	
						// Takes everything after the first colon, e.g. "Author: name <mail>"
						// becomes "name <mail>" once trimmed by setAuthor.
						int index = line.indexOf(":");
						
						commit.setAuthor(line.substring(index + 1));
						
						state = CommitReadState.DATE;
						break;
					}
					
					
					case DATE:
					{
						// "Date:   Mon Mar 5 10:00:00 2018 -0700" leaves "Mon Mar 5 10:00:00 2018
						// -0700" after trimming. SimpleDateFormat.parse stops after the year, so
						// the zone offset is ignored and the time is read in the JVM's default
						// zone. Day and month names are matched in the default locale.
						int index = line.indexOf(":");

						commit.setDate(line.substring(index + 1));
						state = CommitReadState.COMMENT;
						break;
					}
					
					
					case COMMENT:
					{
						// Only the first message line is read in COMMENT. Later message lines
						// arrive in the HASH state and are appended there until the next "commit"
						// header.
						commit.addComment(line);
						state = CommitReadState.HASH;
						break;
					}
					
				}
			}
		}
		
		/**
		 * The last commit is still held in 'commit', because commits are only appended when the
		 * following header is seen. Without this step the newest commit would be missing and would
		 * get no revision.
		 */
		protected void cmdDone()
		{
			if (commit != null)
			{
				logDebug("Adding straggler commit: " + commit.longString());
				commits.add(commit);
				commit = null;
			}
		}
	}
	
	private class GitCurrentCommitCmd extends GitCmdRunner
	{
		final String CMD = "rev-parse";
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														CMD,
														"HEAD"};
		
		private String commitHash = null;
		
		public String getCommitHash()
		{
			return commitHash;
		}
		
		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Getting the current head commit on the current branch");
		}

		
		@Override
		protected String[] getCmd()
		{
			return CMD_WITH_OPTIONS;
		}
		
		
		@Override
		protected void lineAvailable(String line)
		{
			// rev-parse HEAD prints one line, the full hash.
			commitHash = line;
		}
		
	}
	

	
	/**
	 * Runs git show --name-status and parses only the header of the shown commit. The file status
	 * lines after the message are appended as comment text.
	 */
	private class GitNewestCommit extends GitCmdRunner
	{
		final String CMD = "log";
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														"show",
														"--name-status"
														};
		
		private CommitReadState state = CommitReadState.HASH;
		
		private Commit commit = null;
		
		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Getting the most recent commit in the currently checked out branch");
		}
		
		
		@Override
		protected String[] getCmd()
		{
			return CMD_WITH_OPTIONS;
		}
		
		@Override
		protected void lineAvailable(String line)
		{
			logDebug("line found: " + line + "state: " + state);
			if (line.isEmpty())
			{
				return;
			}
			
			switch (state)
			{
				case HASH:
				{
					if (line.startsWith("commit"))
					{
						int index = line.indexOf(" ");
						
						commit = new Commit();

						commit.setHash(line.substring(index + 1));
						
						state = CommitReadState.MERGE;
					}
					else
					{
						commit.addComment(line);
					}
					
					break;
				}
				
				
				case MERGE:
				{	
					state = CommitReadState.AUTHOR;
					//There will be no merge marker for non-merge commits
					if (line.startsWith("Merge"))
					{
						int index = line.indexOf(" ");
						
						commit.setMerge(line.substring(index + 1));
						break;
					}
				}
				
				
				case AUTHOR:
				{	
					int index = line.indexOf(":");
					
					commit.setAuthor(line.substring(index + 1));
					
					state = CommitReadState.DATE;
					break;
				}
				
				
				case DATE:
				{
					int index = line.indexOf(":");

					commit.setDate(line.substring(index + 1));
					state = CommitReadState.COMMENT;
					break;
				}
				
				
				case COMMENT:
				{
					commit.addComment(line);
					state = CommitReadState.HASH;
					break;
				}
				
			}
		}
		
	}
	
	/*
	git diff-files --quiet --ignore-submodules
	exits non-zero when the working directory has changes that aren't indexed
	*/
	private class GitUnstagedModifiedCmd extends GitCmdRunner
	{
		final String CMD = "diff-files";
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														CMD,
														"--quiet",
														"--ignore-submodules"};
		
		private List<String> changes = new LinkedList<String>();
		
		public final String BRANCH_INDICATOR_MODIFIED = "c";
		
		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Checking for unstaged changes");
		}

		
		@Override
		protected String[] getCmd()
		{
			return CMD_WITH_OPTIONS;
		}
		
		
		@Override
		protected void lineAvailable(String line)
		{
			changes.add(line);
			logDebug(line);
		}
		
		public List<String> getChanges()
		{
			return changes;
		}
	}
	
	
	/*
	git diff-index --quiet --cached HEAD --ignore-submodules
	exits non-zero when the index has changes against HEAD, e.g. files added
	via git add <file>, 
	or 
	removed via git rm (for files that it knows about)
	or 
	deleted with an old-fashioned rm then issuing a git add -u (for removed files)
	*/
	private class GitStagedModifiedCmd extends GitCmdRunner
	{
		final String CMD = "diff-index";
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														CMD,
														"--quiet",
														"--cached",
														"HEAD",
														"--ignore-submodules"};
		
		private List<String> changes = new LinkedList<String>();
		
		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Checking for staged changes");
		}

		
		@Override
		protected String[] getCmd()
		{
			return CMD_WITH_OPTIONS;
		}
		
		
		@Override
		protected void lineAvailable(String line)
		{
			changes.add(line);
			logDebug(line);
		}
		
		public List<String> getChanges()
		{
			return changes;
		}
	}


	private class GitBranchContainsCmd extends GitCmdRunner
	{
		final String CMD = "branch";
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														CMD,
														"-r", //Look in just remote branches, no local ones.
														"--contains"};
		
		private String hash = null;
		private List<String> branches = new ArrayList<String>();

		
		public List<String> getBranchList()
		{
			return branches;
		}
		
		
		public void setCommitHash(String hash)
		{
			this.hash = hash;
		}
		
		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Getting list of branches that contains the hash: " + hash);
		}

		
		@Override
		protected String[] getCmd()
		{
			String[]cmdWithArgs = new String[CMD_WITH_OPTIONS.length + 1];
			
			for (int i = 0; i < CMD_WITH_OPTIONS.length; i++)
			{
				cmdWithArgs[i] = CMD_WITH_OPTIONS[i];
			}
			
			cmdWithArgs[CMD_WITH_OPTIONS.length] = hash;
			
			return cmdWithArgs;
		}
		
		
		@Override
		protected void lineAvailable(String line)
		{
			if (line.startsWith("*"))
			{
				// git branch marks the checked-out branch with "* ". The two characters are
				// removed before trimming.
				line = line.substring(2);
			}
			logDebug("Hash is in: " + line);
			branches.add(line.trim());
		}
		
	}

	
	private class GitCurrentBranchCmd extends GitCmdRunner
	{
		final String CMD = "symbolic-ref";
		final String[] CMD_WITH_OPTIONS = new String[]{	GIT_CMD, 
														CMD,
														"-q",
														"HEAD"};
		
		
		private String branchIndicator=BRANCH_INDCIATOR_UKNOWN;
		private String branchName="Uknown";
		
		
		public String getBranchIndicator()
		{
			return branchIndicator;
		}

		
		public String getBranchName()
		{
			return branchName;
		}
		
		
		@Override
		protected void whatAreWeDoing()
		{
			logDebug("Getting current branch.");
		}	

		
		@Override
		protected String[] getCmd()
		{
			return CMD_WITH_OPTIONS;
		}
		
		
		@Override
		protected void lineAvailable(String line)
		{
			// parse the branch name from the output
			// example output: refs/heads/develop
			// split tokens around '/'
			String bname;
			// Drops the 11-character "refs/heads/" prefix, e.g. "refs/heads/feature/abc" becomes
			// "feature/abc".
			bname = line.substring(11);
			logDebug("BranchName: " + bname);
			
			// This is the third '/'-separated token, e.g. "feature", and it is only logged.
			String btypestr = line.split("/")[2];
			// switch to lowercase
			btypestr = btypestr.toLowerCase();
			logDebug("BranchType: " + btypestr);
			
			// now process output
			// set branch name variable
			branchName = bname;
			
			// set branch indicator variable
			branchIndicator = branchToIndicator(bname);
		}
	}
}

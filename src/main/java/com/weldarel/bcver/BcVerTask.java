package com.weldarel.bcver;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 * Runs the BcVer checks.
 *
 */
public class BcVerTask extends MatchingTask {
    /**
     * A null bound means no limit on that side.
     */
    private VersionNumber _max;
    private VersionNumber _min;
    private boolean _dirCheck = true;
    private boolean _jarCheck = true;
    /**
     * Both are HashSets, so filesets are scanned and formatters added in no fixed order.
     */
    private HashSet _filesets = new HashSet();
    private HashSet _formatElements = new HashSet();

    /**
     * Sets the maximum class version that is allowed.
     *
     * @param value
     */
    public void setMaxVersion(String value) {
        log("Max version is " + value, Project.MSG_VERBOSE);
        try {
            // A bad value becomes a BuildException, so Ant reports the faulty attribute while
            // configuring the task.
            _max = VersionNumber.parse(value);
        } catch (BcVerException ex) {
            throw new BuildException("Illegal maxversion: " + value, ex);
        }
    }

    /**
     * Sets the minimum class version that is allowed.
     *
     * @param value
     */
    public void setMinVersion(String value) {
        log("Min version is " + value, Project.MSG_VERBOSE);
        try {
            _min = VersionNumber.parse(value);
        } catch (BcVerException ex) {
            throw new BuildException("Illegal minversion: " + value, ex);
        }
    }

    /**
     * If set to <code>true</code>, then the directories will be scanned.
     *
     * @param value
     */
    public void setCheckDir(boolean value) {
        log("checkdir = " + value, Project.MSG_VERBOSE);
        _dirCheck = value;
    }

    /**
     * If set to <code>true</code>, then the jar files will be scanned.
     *
     * @param value
     */
    public void setCheckJar(boolean value) {
        log("checkjar = " + value, Project.MSG_VERBOSE);
        _jarCheck = value;
    }

    /**
     * Adds a fileset whose files will be inspected.
     *
     * @param set
     */
    public void addFileset(FileSet set) {
        _filesets.add(set);
    }

    /**
     * Adds formatter elements to the application tag.
     *
     * @param fe FormatterElement
     */
    public void addFormatter(FormatterElement fe) {
        _formatElements.add(fe);
    }

    /**
     * This is the main business logic for the Task - called by the Ant API.
     *
     * @throws BuildException
     */
    public void execute() throws BuildException {

        // Without a fileset nothing could be inspected, so fail early and report the task's
        // location in the build file.
        if ( _filesets.size() <= 0 ) {
            throw new BuildException("At least one fileset must be given.", getLocation());
        }

        VersionRange range = new VersionRange();
        try {
            VersionInspector inspector = new VersionInspector();
            inspector.setCheckDirs(_dirCheck);
            inspector.setCheckJars(_jarCheck);

            // Set up any result formatters.
            Iterator it = _formatElements.iterator();
            // Formatters are created before any file is added; each createFormatter call opens its
            // output file at this point.
            while (it.hasNext()) {
                FormatterElement elem = (FormatterElement)it.next();
                inspector.addFormatter(elem.createFormatter());
            }

            // Add any filesets to the inspector, so that they'll be searched.
            it = _filesets.iterator();
            while (it.hasNext()) {
                FileSet fs = (FileSet)it.next();
                DirectoryScanner ds = fs.getDirectoryScanner(getProject());
                File basedir = ds.getBasedir();
                // Only the files matched by the fileset's include and exclude patterns are added,
                // each resolved against the fileset's base directory.
                String[] filenames = ds.getIncludedFiles();
                for (int i=0; i<filenames.length; i++) {
                    File file = new File(basedir, filenames[i]);
                    log("Inspecting " + file.getAbsolutePath(), Project.MSG_DEBUG);
                    inspector.addFile(file);
                }
            }

            // Run the inspection.
            range.add(inspector.inspect());
        } catch (BcVerException ex) {
            throw new BuildException(ex);
        }
        // An empty range means no class version was found, and the build fails rather than passing
        // silently.
        if (( range.getMin() == null ) || ( range.getMax() == null )) {
            throw new BuildException("No files inspected!");
        }
        // The upper limit is checked first, as in BcVerApp, so only one limit failure is ever
        // reported.
        if (( _max != null ) && ( _max.compareTo(range.getMax()) < 0 )) {
            throw new BuildException(
                "Maximum version " + range.getMax() +
                " exceeds limit (" + _max + ")");
        } else if (( _min != null ) && ( _min.compareTo(range.getMin()) > 0 )) {
            throw new BuildException(
                "Minimum version " + range.getMin() +
                " exceeds limit (" + _min + ")");
        } else if (( _max != null ) || ( _min != null )) {
            // Logged only when at least one limit was set.
            log("Files in range.", Project.MSG_INFO);
        }
    }
}

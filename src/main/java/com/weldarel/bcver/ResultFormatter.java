package com.weldarel.bcver;

import java.io.File;
import java.io.OutputStream;
import java.util.jar.JarEntry;

/**
 * This interface is used to allow different listeners to
 * receive callback notifications when a VersionInspector
 * finds a version of a class file, so that it can format
 * the results in any style expected.
 *
 * The call order is start (optional), start (for jar or dir),
 * (start, class, ...), end (for jar or dir), end (optional).
 * 
 */
public interface ResultFormatter {
    /**
     * Specifies the output stream where the report is written.
     *
     * @param out the stream where the report is written.
     */
    public void setOutput(OutputStream out);
    
    /**
     * @param report whether to report information about the files checked
     */
    public void setReportClasses(boolean report);

    /**
     * @param report whether to report a summary of directory contents 
     * @param reportEmpty <code>true</code> empty dirs are reported
     */
    public void setReportDirSummary(boolean report, boolean reportEmpty);
    
    /**
     * @param report whether to report the contents of jar files
     */
    public void setReportJarSummary(boolean report);

    /**
     * Reports any exception that occurs during inspection.
     *
     * @param filename the file being checked when the exception happened
     * @param ex the error that occurred
     */
    public void addException(String filename, Throwable ex);
    
    /**
     * Optional: opening heading XML or something like that can be
     * in this method.
     *
     * @param title the report title, or null
     */
    public void startReport(String title);
    
    /**
     * Optional: closing heading XML or something like that can be
     * in this method.
     */
    public void endReport();
    
    /**
     * Opens the results for a single directory.  Calls to startJar
     * may be a part of this directory.
     *
     * @param dir the name of the current directory
     */
    public void startDirectory(File dir);

    /**
     * Writes the summary for a single directory.  This contains the
     * version range for the contents of the directory.
     *
     * @param dir the directory being closed out
     * @param versions the versions found for class files in this directory
     */
    public void endDirectory(File dir, VersionRange versions);

    /**
     * Opens the results for a single jar file.
     *
     * @param jar the current jar file
     */
    public void startJar(File jar);

    /**
     * Writes the summary for the current jar file.  This gives a version
     * range for the entire contents of the jar.
     *
     * @param jar the current jar file
     * @param versions the versions found for class files in this jar
     */
    public void endJar(File jar, VersionRange versions);


    /**
     * Writes a list entry for a single file.  This method is called
     * one file at a time, which makes it possible to output the results
     * as it goes.
     *
     * @param file the current java class file
     * @param version the version associated with the file
     */
    public void reportClass(File file, VersionNumber version);

    /**
     * Writes an entry for a single class file, contained inside
     * a jar file.
     *
     * @param jar the current jar file
     * @param entry the current zip entry for the class file
     * @param version the version associated with the file
     */
    public void reportClass(File jar, JarEntry entry, VersionNumber version);
}

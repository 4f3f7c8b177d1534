package com.weldarel.bcver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.jar.JarEntry;

/**
 * Formats the results of a VersionInspector into simple text
 * format.
 *
 */
public class PlainResultFormatter implements ResultFormatter {
    /**
     * Defaults used when the setters are never called: class lines and jar summaries are on,
     * directory summaries off.
     */
    private boolean _reportClasses = true;
    private boolean _reportDirSummary = false;
    private boolean _reportEmptyDirSummary = false;
    private boolean _reportJarSummary = true;
    private PrintStream _out = System.out;

    /**
     * Specifies the output stream where the report is written.
     * If never called, the report goes to standard output.
     *
     * @param out the stream where the report is written.
     */
    public void setOutput(OutputStream out) {
        // Only checked when assertions are enabled. Otherwise a null stream falls through to the
        // PrintStream constructor, which throws NullPointerException.
        assert( out != null );
        // An existing PrintStream is used as is; any other stream is wrapped.
        if ( out instanceof PrintStream ) {
            _out = (PrintStream)out;
        } else {
            _out = new PrintStream(out);
        }
    }
    
    /**
     * whether to report information about the files checked
     * @param report
     */
    public void setReportClasses(boolean report) {
        _reportClasses = report;
    }

    /**
     * whether to report a summary of directory contents 
     * @param report <code>true</code> dirs containing class files are reported
     * @param reportEmpty <code>true</code> empty dirs are reported
     */
    public void setReportDirSummary(boolean report, boolean reportEmpty) {
        _reportDirSummary = report;
        _reportEmptyDirSummary = reportEmpty;
    }
    
    /**
     * whether to report the contents of jar files
     * @param report
     */
    public void setReportJarSummary(boolean report) {
        _reportJarSummary = report;
    }

    /**
     * Reports any exception that occurs during inspection.
     *
     * @param filename the file being checked when the exception happened
     * @param ex the error that occurred
     */
    public void addException(String filename, Throwable ex) {
        _out.println(filename + ": " + ex);
        // The stack trace goes to the same stream as the report, not to standard error.
        ex.printStackTrace(_out);
    }

    public void startReport(String title) {
        if ( title != null ) {
            _out.println(title);
        }
    }

    public void endReport() {
    }

    /**
     * Nothing is written at the start of a directory.
     *
     * @param dir the directory about to be traversed
     */
    public void startDirectory(File dir) {
    }

    /**
     * Writes the summary for a single directory.
     *
     * @param dir the current directory
     * @param versions the versions found for class files in this directory
     */
    public void endDirectory(File dir, VersionRange versions) {
        // && binds tighter than ||, so directories with classes print when the directory summary
        // is on, and empty ones print when the empty summary is on. The two flags are independent,
        // so empty directories can appear even with the directory summary off.
        if ( _reportDirSummary && versions.getMax() != null || 
                _reportEmptyDirSummary && versions.getMax() == null ) {
            printSummary(dir, versions);
        }
    }

    /**
     * Nothing is written at the start of a jar file.
     *
     * @param jar the jar file being inspected
     */
    public void startJar(File jar) {
    }

    /**
     * Writes the summary for the current jar file.
     *
     * @param jar the current jar file
     * @param versions the versions found for class files in this jar
     */
    public void endJar(File jar, VersionRange versions) {
        if ( _reportJarSummary ) {
            printSummary(jar, versions);
        }
    }

    private void printSummary(File file, VersionRange versions) {
        // A null max marks a range in which no class file was found.
        if ( versions.getMax() != null ) {
            _out.println("  [" + versions + "]   " + getCompletePath(file));
        } else {
            _out.println("**No class files.**" + getCompletePath(file));
        }
    }

    /**
     * Writes a version-list entry for a single file.
     *
     * @param file the current file
     * @param version the version associated with the file
     */
    public void reportClass(File file, VersionNumber version) {
        if ( _reportClasses ) {
            _out.println(version + "  " + getCompletePath(file));
        }
    }

    /**
     * Writes a version-list entry for a single jar entry.
     *
     * @param jar the current jar file
     * @param entry the current class file entry
     * @param version the version associated with the file
     */
    public void reportClass(File jar, JarEntry entry, VersionNumber version) {
        if ( _reportClasses ) {
        // The entry name follows the jar's path in brackets.
        _out.println(version + "  " + getCompletePath(jar) + "[" + entry.getName() + "]");
        }
    }

    /**
     * The canonical path resolves "." and ".." and links. If that lookup fails, the absolute path
     * is used instead, so this method never throws.
     */
    private String getCompletePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

}

/*
 * Runs the command-line version check: setArgs resets the defaults and builds a fresh
 * VersionInspector, then passes each argument starting with "-" or "+" to setFlag and every other
 * argument to the inspector as a file. After all arguments are read, setArgs pushes the traversal
 * and jar settings to the inspector and the report settings to each collected formatter. inspect
 * then runs the inspector, folds the result into a VersionRange and checks it against the optional
 * -max and -min limits to pick an exit code. testableMain chains setArgs and inspect, turning a
 * BcVerException into a printed message, the usage text and ERROR_RETURN.
 */
package com.weldarel.bcver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements the basic logic of the BcVer app.
 *
 */
public final class BcVerApp {
    /**
     * Exit codes returned by inspect and testableMain; main hands them unchanged to System.exit.
     */
    public static final int SUCCESS_RETURN = 0;
    public static final int ERROR_RETURN   = -1;
    public static final int MAX_EXCEEDED   = -2;
    public static final int MIN_EXCEEDED   = -3;

    /**
     * The usage text is joined with the platform line separator, so it prints correctly on any
     * operating system.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    private static final String USAGE =
        "Usage: bcver [flags] < file> [< file>]*" + NEWLINE +
        "Flags" + NEWLINE +
        "  -f : (flat) Do not search subdirectories" + NEWLINE +
        "  -r : Search subdirectories" + NEWLINE +
        "  +d : Include a summary of directory contents" + NEWLINE +
        "  -d : Do not summarize directory contents" + NEWLINE +
        "  +j : Include a summary of jar file contents" + NEWLINE +
        "  -j : Do not summarize jar file contents" + NEWLINE +
        "  +c : Include information about class files" + NEWLINE +
        "  -c : Do not include information about class files" + NEWLINE +
        "  -max=version : return -2 if any class exceeds version" + NEWLINE +
        "  -min=version : return -3 if any class is below version" + NEWLINE +
        "  -xml : write an XML-formatted report to stdout" + NEWLINE +
        "  -txt : write a text-formatted report to stdout" + NEWLINE +
        "  -xml=filename : produce an XML-formatted report" + NEWLINE +
        "  -txt=filename : produce a text-formatted report" + NEWLINE +
        "  -rpt=class : write a custom report to stdout" + NEWLINE +
        "  -rpt=class=filename : produce a custom report";

    /**
     * Stays null until setArgs runs, so inspect and getFiles must only be called after setArgs.
     */
    private VersionInspector _inspector = null;
    private boolean _dirTraverse = true;
    private boolean _dirSummary = true;
    private boolean _emptyDirSummary = false;
    private boolean _jarSummary = true;
    private boolean _classInfo = true;
    /**
     * Formatters are only collected while flags are parsed; setArgs configures them after the
     * loop, so report flags apply wherever they appear on the command line.
     */
    private HashSet _formatters = new HashSet();

    /**
     * A null limit means that side of the range is not checked by inspect.
     */
    private VersionNumber _max = null;
    private VersionNumber _min = null;


    /**
     * Actually inspects the class files and returns a version code (or
     * throws an exception if something goes wrong).
     */
    public int inspect() throws BcVerException {
        // A min or max that is still null means no class version was found at all, which is
        // reported as an error rather than as success.
        VersionRange totalRange = new VersionRange();
        totalRange.add(_inspector.inspect());
        if (( totalRange.getMin() == null ) || ( totalRange.getMax() == null )) {
            throw new BcVerException("No files inspected!");
        }
        // The max limit is tested first, so if a class is above -max and another is below -min,
        // only MAX_EXCEEDED is returned.
        if (( _max != null ) && ( _max.compareTo(totalRange.getMax()) < 0)) {
            return MAX_EXCEEDED;
        } else if (( _min != null ) && ( _min.compareTo(totalRange.getMin()) > 0)) {
            return MIN_EXCEEDED;
        }
        return SUCCESS_RETURN;
    }

    public void setArgs(String[] args) throws BcVerException {
        // Set defaults
        _formatters.clear();
        _dirTraverse = true;
        _dirSummary = true;
        _emptyDirSummary = false;
        _jarSummary = true;
        _classInfo = true;

        _inspector = new VersionInspector();
        // Because settings are applied after this loop, "a.jar -f" disables traversal just as "-f
        // a.jar" does; any argument starting with "-" or "+" is treated as a flag, never as a file
        // name.
        for (int i=0; i<args.length; i++) {
            if (args[i].startsWith("-") || args[i].startsWith("+")) {
                setFlag(args[i]);
            } else {
                _inspector.addFile(new File(args[i]));
            }
        }

        // Set the configuration on the inspector.
        _inspector.setCheckDirs(_dirTraverse);
        // The same _jarSummary flag controls both whether jars are inspected and whether jar
        // summaries are reported, so -j affects both.
        _inspector.setCheckJars(_jarSummary);

        // Set the configuration on any formatters.
        Iterator it = _formatters.iterator();
        while (it.hasNext()) {
            ResultFormatter fmt = (ResultFormatter)it.next();
            // Every formatter gets the same summary and class settings, replacing whatever
            // defaults the formatter class had.
            fmt.setReportDirSummary(_dirSummary, _emptyDirSummary);
            fmt.setReportJarSummary(_jarSummary);
            fmt.setReportClasses(_classInfo);
            _inspector.addFormatter(fmt);
        }
    }

    /**
     * Exact flags are tested before prefix flags, so "-xml" alone writes to stdout while
     * "-xml=name" writes to a file; any other flag starting with "-max", "-min", "-xml", "-txt" or
     * "-rpt" must contain "=" or parsing fails. IOExceptions from opening report files are wrapped
     * in BcVerException.
     */
    private void setFlag(String arg) throws BcVerException {
        try {
            if (arg.equals("-f")) {
                _dirTraverse = false;
            } else if (arg.equals("-r")) {
                _dirTraverse = true;
            } else if (arg.equals("+d")) {
                _dirSummary = true;
            } else if (arg.equals("-d")) {
                _dirSummary = false;
            } else if (arg.equals("+e")) {
                _emptyDirSummary = true;
            } else if (arg.equals("-e")) {
                _emptyDirSummary = false;
            } else if (arg.equals("+j")) {
                _jarSummary = true;
            } else if (arg.equals("-j")) {
                _jarSummary = false;
            } else if (arg.equals("+c")) {
                _classInfo = true;
            } else if (arg.equals("-c")) {
                _classInfo = false;
            } else if (arg.startsWith("-max")) {
                String value = extractValue(arg, "-max");
                _max = VersionNumber.parse(value);
            } else if (arg.startsWith("-min")) {
                String value = extractValue(arg, "-min");
                _min = VersionNumber.parse(value);
            } else if (arg.equals("-xml")) {
                _formatters.add(new XmlResultFormatter());
            } else if (arg.startsWith("-xml")) {
                String name = extractValue(arg, "-xml");
                XmlResultFormatter fmt = new XmlResultFormatter();
                // The report file is opened, and so created or truncated, during parsing, even if
                // a later argument then fails.
                fmt.setOutput(new FileOutputStream(name));
                _formatters.add(fmt);
            } else if (arg.equals("-txt")) {
                _formatters.add(new PlainResultFormatter());
            } else if (arg.startsWith("-txt")) {
                String name = extractValue(arg, "-txt");
                PlainResultFormatter fmt = new PlainResultFormatter();
                fmt.setOutput(new FileOutputStream(name));
                _formatters.add(fmt);
            } else if (arg.startsWith("-rpt")) {
                addCustomFormatter(arg);
            } else {
                throw new BcVerException("Unknown flag: " + arg);
            }
        } catch (IOException ex) {
            throw new BcVerException(ex);
        }
    }

    /**
     * Splitting on "=": "-rpt=pkg.Fmt" gives two parts and leaves the formatter on its own default
     * output, "-rpt=pkg.Fmt=out.txt" gives three and writes to out.txt; a fourth part is accepted
     * but ignored. Lookup, instantiation, cast and file-open failures are all wrapped in
     * BcVerException.
     */
    private void addCustomFormatter(String arg) throws BcVerException {
        try {
            String[] val = arg.split("=");
            if (( val.length < 2 ) || ( val.length > 4 )) {
                throw new BcVerException("Unreadable argument: " + arg);
            }

            // Create an instance of the specified formatter.
            Class fmtClass = Class.forName(val[1]);
            // The named class needs an accessible no-argument constructor and must implement
            // ResultFormatter, otherwise the cast throws ClassCastException.
            ResultFormatter fmt = (ResultFormatter)fmtClass.newInstance();

            // Set its output stream.
            if ( val.length >= 3 ) {
                fmt.setOutput(new FileOutputStream(val[2]));
            }

            // Add the formatter to the mix.
            _formatters.add(fmt);
        } catch (InstantiationException ex) {
            throw new BcVerException(ex);
        } catch (IllegalAccessException ex) {
            throw new BcVerException(ex);
        } catch (ClassNotFoundException ex) {
            throw new BcVerException(ex);
        } catch (FileNotFoundException ex) {
            throw new BcVerException(ex);
        } catch (ClassCastException ex) {
            throw new BcVerException(ex);
        }
    }

    /**
     * For "-max=1.5" with prefix "-max" this returns "1.5"; "-max" with no "=" is an unknown flag
     * and "-max=" with nothing after it fails, using the same "Missing filename" message for
     * version values too.
     */
    private String extractValue(String arg, String prefix) throws BcVerException {
        // The flag must be the prefix followed by '=' and a value.
        if ( !arg.startsWith(prefix + "=")) {
            throw new BcVerException("Unknown flag: " + arg);
        }
        if ( arg.length() <= prefix.length() + 1 ) {
            throw new BcVerException("Missing filename: " + arg);
        }

        // Get the value after the '='.
        return arg.substring(prefix.length() + 1);
    }

    /**
     * Return the list of files that will be checked.
     *
     * @return list of files
     */
    protected LinkedList getFiles() {
        // Delegates to the inspector created by setArgs, so it reflects the file arguments from
        // the last setArgs call.
        return _inspector.getFiles();
    }

    /**
     * Return <code>true</code> if directories will be traversed.
     *
     * @return true/false
     */
    public boolean isDirTraverse() {
        return _dirTraverse;
    }

    /**
     * Return <code>true</code> if directory summary will be printed.
     *
     * @return true/false
     */
    public boolean isDirSummary() {
        return _dirSummary;
    }

    /**
     * Return <code>true</code> if empty directories will be reported.
     *
     * @return true/false
     */
    public boolean isEmptyDirSummary() {
        return _emptyDirSummary;
    }

    /**
     * Return <code>true</code> if jar file summaries should be printed.
     *
     * @return true/false
     */
    public boolean isJarSummary() {
        return _jarSummary;
    }

    /**
     * Return <code>true</code> if information about individual class
     * files will be reported.
     *
     * @return true/false
     */
    public boolean isClassInfo() {
        return _classInfo;
    }

    /**
     * Handles all of the setup and results, but <em>won't</em> do a
     * system exit, so it's safe to call.
     */
    public static int testableMain(String[] args) {
        // Only BcVerException is caught; its message and the usage text go to standard output and
        // the error code is returned instead of exiting.
        try {
            BcVerApp app = new BcVerApp();
            app.setArgs(args);
            return app.inspect();
        } catch (BcVerException e) {
            System.out.println(e.getMessage());
            System.out.println(USAGE);
            return ERROR_RETURN;
        }
    }

    /**
     * The main entry point.
     *
     * @param args
     */
    public static void main(String[] args) {
        // The process exit status is whatever testableMain returns, including the negative codes
        // for limit violations.
        System.exit(testableMain(args));
    }
}

package com.weldarel.bcver;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.EnumeratedAttribute;

/**
 * This class encapsulates the "formatter" tag used by the
 * Ant <code>&lt;bcver&gt;</code> task.
 *
 */
public class FormatterElement {
    /**
     * Fully qualified names loaded by reflection in createFormatter; moving or renaming those
     * classes requires updating these strings.
     */
    public static final String XML_FORMATTER_CLASS_NAME = "com.weldarel.bcver.XmlResultFormatter";
    public static final String PLAIN_FORMATTER_CLASS_NAME = "com.weldarel.bcver.PlainResultFormatter";

    private String _classname;
    private String _outFile;
    /**
     * All options default to false, and createFormatter always sets them. A formatter element
     * therefore reports no class info or summaries unless the attributes ask for them, overriding
     * the formatter's own defaults.
     */
    private boolean _classInfo;
    private boolean _dirSummary;
    private boolean _emptyDirSummary;
    private boolean _jarSummary;

    /**
     * Tells the task which type of formatter you are using.  The two
     * choices are xml or plain, and it will set the formatter's class
     * for you.
     *
     * @param type 'xml' or 'plain', depending on the desired formatter
     */
    public void setType(TypeAttribute type) {
        // Ant limits the value to TypeAttribute.getValues before this is called; the else branch
        // only matters if that list grows.
        if ( "xml".equals(type.getValue())) {
            this.setClassname(XML_FORMATTER_CLASS_NAME);
        } else if ( "plain".equals(type.getValue())) {
            this.setClassname(PLAIN_FORMATTER_CLASS_NAME);
        } else {
            throw new BuildException("Illegal attribute value: " + type);
        }
    }

    /**
     * Use this method if you would like to supply your own
     * result formatter.  The implementation will have to be
     * in the build's CLASSPATH though.
     *
     * @param classname the name of a class implementing ResultFormatter
     */
    public void setClassname(String classname) throws BuildException {
        // Both setType and setClassname come through here, so giving type and classname together,
        // or either one twice, fails.
        if ( _classname != null ) {
            throw new BuildException("Cannot set two formatters in one element.");
        }
        _classname = classname;
    }

    /**
     * Sets an optional output file for this formatter.  If no output
     * file is specified, then the output goes to the console.
     *
     * @param out the optional output file.
     */
    public void setFile(String out) {
        _outFile = out;
    }

    /**
     * Sets whether information about individual class files
     * is reported.
     *
     * @param value true or false, depending on whether class information is required
     */
    public void setClassInfo(boolean value) {
        _classInfo = value;
    }

    /**
     * Sets whether you would like a summary of the contents of
     * each directory.
     *
     * @param value true or false, depending on whether you would like to see the summary
     */
    public void setDirSummary(boolean value) {
        _dirSummary = value;
    }

    /**
     * Sets whether you would like empty directories listed along
     * with those that have version information.
     *
     * @param value true or false, depending on whether you would like to see all of the directories
     */
    public void setEmptySummary(boolean value) {
        _emptyDirSummary = value;
    }

    /**
     * Sets whether you would like a summary of the contents of
     * each jar file.
     *
     * @param value true or false, depending on whether you would like to see the jar files
     */
    public void setJarSummary(boolean value) {
        _jarSummary = value;
    }

    /**
     * Creates a new formatter.  Neither the constructor nor this method
     * make any modifications to the object state - call this method once (and
     * save your results) or multiple times (and use different results), whatever
     * you prefer.
     *
     * @return the eponymous object
     */
    public ResultFormatter createFormatter() throws BuildException {
        return createFormatter(null);
    }

    /**
     * Creates a new formatter.  Neither the constructor nor this method
     * make any modifications to the object state - call this method once (and
     * save your results) or multiple times (and use different results), whatever
     * you prefer.
     *
     * A non-null parameter 'loader' looks up the class in the specified
     * classloader, while a null value looks it up with
     * <code>Class.forName(classname)</code>.
     *
     * @return the eponymous object
     */
    public ResultFormatter createFormatter(ClassLoader loader) throws BuildException {
        // Either type or classname must have been set before a formatter can be built.
        if ( _classname == null ) {
            throw new BuildException("you must specify type or classname");
        }
        try {
            // Create the formatter instance.
            ResultFormatter formatter;
            if ( loader == null ) {
                // With no loader, Class.forName uses the loader of this class; both branches
                // initialize the class before instantiating it.
                Class fmtClass = Class.forName(_classname);
                formatter = (ResultFormatter)fmtClass.newInstance();
            } else {
                Class fmtClass = Class.forName(_classname, true, loader);
                formatter = (ResultFormatter)fmtClass.newInstance();
            }

            // Set its output stream.
            if ( _outFile != null ) {
                // Every call opens a new stream that truncates the file, so two calls with the
                // same file name produce two streams on one file.
                formatter.setOutput(new FileOutputStream(_outFile));
            } else {
                formatter.setOutput(System.out);
            }

            // Set its properties.
            formatter.setReportClasses(_classInfo);
            formatter.setReportDirSummary(_dirSummary, _emptyDirSummary);
            formatter.setReportJarSummary(_jarSummary);

            // Return the result.
            return formatter;
        } catch (IOException ex) {
            throw new BuildException(ex);
        } catch (ClassNotFoundException ex) {
            throw new BuildException(ex);
        } catch (InstantiationException ex) {
            throw new BuildException(ex);
        } catch (IllegalAccessException ex) {
            throw new BuildException(ex);
        } catch (ClassCastException ex) {
            throw new BuildException(ex);
        }
    }

    /**
     * The only values Ant accepts for the formatter's type attribute.
     */
    public static class TypeAttribute extends EnumeratedAttribute {
        public String[] getValues() {
            return new String[] {"plain", "xml"};
        }
    }
}

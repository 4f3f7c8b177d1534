/*
 * Writes inspection callbacks as indented XML to a PrintStream, standard output by default. Each
 * start call writes an opening tag and raises _indent, and the matching end call lowers it and
 * writes the closing tag, so calls must come in nested pairs. endReport asserts the depth is back
 * to zero. Flags choose whether per-class elements and per-directory or per-archive summary
 * elements appear, and paths and entry names are escaped before they go into attributes.
 */
package com.weldarel.bcver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.jar.JarEntry;

public class XmlResultFormatter implements ResultFormatter {
  private static final String INDENT_BLOCK = "  ";
  private static final String REPORT_TAG = "cck";
  private static final String DIR_TAG = "dir";
  private static final String JAR_TAG = "jar";
  private static final String FILE_TAG = "class";
  private static final String ENTRY_TAG = "entry";
  private static final String SUMMARY_TAG = "summary";
  private static final String EXCEPTION_TAG = "exception";

  /**
   * Per-class elements and archive summaries are on by default; directory summaries are off.
   */
  private boolean _reportClasses = true;
  private boolean _reportDirSummary = false;
  private boolean _reportEmptyDirSummary = false;
  private boolean _reportJarSummary = true;
  private PrintStream _out = System.out;
  /**
   * Current nesting depth; writeln prints two spaces per level.
   */
  private int _indent = 0;

  public XmlResultFormatter() {
    // do nothing
  }

  /**
   * A PrintStream is used as is; any other stream is wrapped in a new PrintStream.
   */
  public void setOutput(OutputStream out) {
    assert out != null;
    if (out instanceof PrintStream) {
      _out = (PrintStream) out;
    } else {
      _out = new PrintStream(out);
    }
  }

  public void setReportClasses(boolean report) {
    _reportClasses = report;
  }

  /**
   * report enables directory summaries; reportEmpty also lets a directory with no class files
   * directly in it write an empty summary.
   */
  public void setReportDirSummary(boolean report, boolean reportEmpty) {
    _reportDirSummary = report;
    _reportEmptyDirSummary = reportEmpty;
  }

  public void setReportJarSummary(boolean report) {
    _reportJarSummary = report;
  }

  public void addException(String prefix, Throwable ex) {
    addException(EXCEPTION_TAG, prefix, ex);
  }

  /**
   * The class attribute holds Class.toString(), such as "class java.io.FileNotFoundException", and
   * title holds the escaped prefix when given. The escaped stack trace follows as text, printed
   * without indentation, and then a nested "cause" element recurses down the cause chain.
   */
  private void addException(String tag, String prefix, Throwable ex) {
    if (prefix != null) {
      writeln(new StringBuffer()
          .append("<").append(tag).append(" class=\"")
          .append(ex.getClass()).append("\" title=\"")
          .append(escape(prefix)).append("\">").toString());
    }
    else {
      writeln(new StringBuffer()
          .append("<").append(tag).append(" class=\"")
          .append(ex.getClass()).append("\">").toString());
    }
    
    _indent++;
    StringWriter trace = new StringWriter();
    ex.printStackTrace(new PrintWriter(trace));
    _out.print(escape(trace.toString()));
    if (ex.getCause() != null) {
      // Each cause becomes its own element, one level deeper than its wrapper.
      addException("cause", null, ex.getCause());
    }
    _indent--;
    writeln(new StringBuffer()
        .append("</").append(tag).append(">").toString());
  }

  public void startReport(String title) {
    if (title != null) {
      writeln(new StringBuffer()
                    .append("<").append(REPORT_TAG).append(" title=\"")
                    .append(title).append("\">").toString());
    } else {
      writeln(new StringBuffer()
                    .append("<").append(REPORT_TAG).append(">").toString());
    }

    // Everything until endReport is nested one level inside the root element.
    _indent++;
  }

  public void endReport() {
    _indent--;
    // Holds only if every startDirectory and startJar had its matching end call.
    assert _indent == 0;
    writeln(new StringBuffer()
                    .append("</").append(REPORT_TAG).append(">").toString());
  }

  public void startDirectory(File dir) {
    writeln(new StringBuffer()
                    .append("<").append(DIR_TAG).append(" name=\"")
                    .append(pathName(dir)).append("\">").toString());
    _indent++;
  }

  public void endDirectory(File dir, VersionRange versions) {
    if (_reportDirSummary && (_reportEmptyDirSummary || versions.getMin() != null)) {
      // Off by default; covers only class files directly in the directory, not its jars or
      // subdirectories. An empty summary is written only when empty directories are asked for.
      writeSummary(versions);
    }
    _indent--;
    writeln(new StringBuffer()
                    .append("</").append(DIR_TAG).append(">").toString());
  }

  public void startJar(File jar) {
    writeln(new StringBuffer()
                    .append("<").append(JAR_TAG).append(" name=\"")
                    .append(pathName(jar)).append("\">").toString());
    _indent++;
  }

  public void endJar(File jar, VersionRange versions) {
    // An archive summary covers every class entry in that archive.
    if (_reportJarSummary) {
      writeSummary(versions);
    }
    _indent--;
    writeln(new StringBuffer()
                    .append("</").append(JAR_TAG).append(">").toString());
  }

  private void writeSummary(VersionRange versions) {
    // A range with no versions gives <summary empty="true"/>; otherwise min and max print as
    // "major.minor", such as min="49.0" max="52.0".
    if (versions.getMin() != null) {
      writeln(new StringBuffer()
            .append("<").append(SUMMARY_TAG).append(" min=\"")
            .append(versions.getMin()).append("\" max=\"")
            .append(versions.getMax())
            .append("\"/>")
            .toString());
    } else {
      writeln(new StringBuffer()
            .append("<").append(SUMMARY_TAG).append(" empty=\"true\"/>")
            .toString());
    }
  }

  public void reportClass(File file, VersionNumber version) {
    // The file attribute holds the canonical path, escaped.
    if (_reportClasses) {
      writeln(new StringBuffer()
                    .append("<").append(FILE_TAG).append(" file=\"")
                    .append(pathName(file)).append("\" version=\"")
                    .append(version).append("\"/>").toString());
    }
  }

  public void reportClass(File jar, JarEntry entry, VersionNumber version) {
    if (_reportClasses) {
      // The entry name is escaped too, since it comes from the archive as written.
      writeln(new StringBuffer()
                    .append("<").append(ENTRY_TAG).append(" jar=\"")
                    .append(pathName(jar)).append("\" entry=\"")
                    .append(escape(entry.getName())).append("\" version=\"")
                    .append(version).append("\"/>").toString());
    }
  }

  // -----------------------------------------------------------------------
  // Private Methods
  // -----------------------------------------------------------------------

  /*
   * Canonical path of the specified File, or its absolute path if the
   * canonical one cannot be determined, escaped for XML.
   */
  private String pathName(File file) {
    try {
      return escape(file.getCanonicalPath());
    } catch (IOException e) {
      return escape(file.getAbsolutePath());
    }
  }

  // replace the characters that XML gives a meaning to in text and attribute values
  private String escape(String text) {
    // "&" must be replaced first; replacing it later would turn the "&" of "&lt;" into "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  // write a single line of text to the output stream local to this class
  private void writeln(String line) {
    // Indentation covers only tag lines; stack trace text in addException bypasses writeln.
    for (int i = 0; i < _indent; i++) {
      _out.print(INDENT_BLOCK);
    }
    _out.println(line);
  }

}

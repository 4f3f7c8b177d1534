/*
 * Collects class files, archives and directories, reads the version header of each class file
 * found, passes each result to the registered formatters and merges it into an overall min/max
 * range. inspect walks the queued paths in order and wraps the walk in startReport/endReport on
 * every formatter. It hands each path to reportFileVersion, inspectJar or the recursive
 * inspectDir, and all of them share getStreamVersion to read the header. A directory or archive
 * gets its start/end callback pair only once it has been listed or opened, so formatter nesting
 * stays balanced. Files must be added before inspect, which rejects an empty queue.
 */
package com.weldarel.bcver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Inspect CLASS and JAR file contents and report on Java Class versions.
 * <p>
 * Formatter objects implementing the <code>ResultFormatter</code>
 * interface should be added to control feedback. For example:
 * 
 * <pre>
 * VersionInspector inspector = new VersionInspector();
 * inspector.addFile(directory);
 * inspector.addFormatter(new XmlResultFormatter());
 * VersionRange versions = inspector.inspect();
 * </pre>
 * </p>
 * 
 */
public class VersionInspector {
  /**
   * Archive suffixes, matched case-insensitively by isJarName; a matching file is opened as a jar,
   * and one that fails to open is reported to the formatters as an exception.
   */
  private static final String[] JAREXT = {
    ".jar",
    ".war",
    ".ear",
    ".zip",
    ".sip",
  };
  
  /**
   * When false, a directory added with addFile is still listed, but inspectDir does not descend
   * into its subdirectories.
   */
  private boolean _checkDirs = true;
  /**
   * When false, archives are skipped both at top level and inside directories.
   */
  private boolean _checkJars = true;
  /**
   * Paths in the order inspect visits them; duplicates are kept, so a path added twice is reported
   * twice.
   */
  private LinkedList _files = new LinkedList();
  /**
   * A HashSet, so adding an equal formatter twice registers it once, and formatters receive
   * callbacks in no defined order.
   */
  private HashSet _formatters = new HashSet();
  
  public VersionInspector() {
    // do nothing
  }
  
  public void addFormatter(ResultFormatter fmt) {
    assert fmt != null;
    
    _formatters.add(fmt);
  }

  public void setCheckDirs(boolean check) {
    _checkDirs = check;
  }

  public void setCheckJars(boolean check) {
    _checkJars = check;
  }

  public void addFile(File file) {
    _files.add(file);
  }

  /**
   * A null array throws NullPointerException; elements are appended as given, without checks.
   */
  public void addFiles(File[] files) {
    for (int i = 0; i < files.length; i++) {
      _files.add(files[i]);
    }
  }

  /**
   * Returns the live list, so changes made through it alter what inspect visits.
   */
  protected LinkedList getFiles() {
    return _files;
  }

  /**
   * Each path is classified by what it is on disk: a regular ".class" file is read, a regular file
   * with an archive suffix is opened, a directory is walked, and anything else, including a
   * missing path, is ignored. Returns the range over every version found, or a range whose getMax
   * is null if none was read.
   */
  public VersionRange inspect() throws BcVerException {
    if (_files.size() == 0) {
      throw new BcVerException("No files to inspect!");
    }
    
    VersionRange range = new VersionRange();
    Iterator it;

    // prepare formatters
    it = _formatters.iterator();
    while (it.hasNext()) {
      ResultFormatter fmt = (ResultFormatter) it.next();
      // The root report element is started without a title.
      fmt.startReport(null);
    }

    // report on files
    it = _files.iterator();
    while (it.hasNext()) {
      File file = (File) it.next();

      // This suffix check is case-sensitive, unlike isJarName, so "A.CLASS" is not read.
      if (file.isFile() && file.getName().endsWith(".class")) {
        reportFileVersion(file, range);
      }

      if (_checkJars && file.isFile() && isJarName(file.getName())) {
        // jar file
        inspectJar(file, range);
      }
      if (file.isDirectory()) {
        // a root directory is always inspected; _checkDirs decides only whether it descends
        inspectDir(file, range);
      }
    }

    // finalize formatters
    it = _formatters.iterator();
    while (it.hasNext()) {
      ResultFormatter fmt = (ResultFormatter) it.next();
      fmt.endReport();
    }

    return range;
  
  }

  // -----------------------------------------------------------------------
  // Private Methods
  // -----------------------------------------------------------------------
  
  private VersionRange inspectDir(File dir, VersionRange cumRange) {
    // Class files directly in dir go into a local range, which endDirectory receives, while
    // archives and subdirectories add straight to cumRange; the local range is merged into
    // cumRange last, so cumRange spans everything below dir. The three passes (class files, then
    // archives, then subdirectories) fix the order of callbacks inside the directory.
    assert dir.isDirectory();

    VersionRange range = new VersionRange();
    File[] children = dir.listFiles();
    Iterator it;

    // listFiles gives null when the directory cannot be read; returning before startDirectory
    // keeps callbacks paired.
    if (children == null) {
      // a directory that cannot be listed is skipped
      return range;
    }

    // prepare formatters
    it = _formatters.iterator();
    while (it.hasNext()) {
      ResultFormatter fmt = (ResultFormatter) it.next();
      fmt.startDirectory(dir);
    }
    
    // process children files
    for (int i = 0; i < children.length; i++) {
      if (children[i].isFile() && children[i].getName().endsWith(".class")) {
        reportFileVersion(children[i], range);
      }
    }

    // process children jars
    if (_checkJars) {
      for (int i = 0; i < children.length; i++) {
        if (children[i].isFile() && isJarName(children[i].getName())) {
          inspectJar(children[i], cumRange);
        }
      }
    }
    
    // recurse children directories
    if (_checkDirs) {
      for (int i = 0; i < children.length; i++) {
        if (children[i].isDirectory()) {
          inspectDir(children[i], cumRange);
        }
      }
    }
    
    // finalize formatters
    it = _formatters.iterator();
    while (it.hasNext()) {
      ResultFormatter fmt = (ResultFormatter) it.next();
      fmt.endDirectory(dir, range);
    }
    
    cumRange.add(range);

    return range;
  
  }

  /**
   * Opens the archive, reports each non-directory entry ending in ".class", passes the archive's
   * own range to endJar and then merges it into cumRange. If opening fails, only addException is
   * called, titled with the file name, and neither startJar nor endJar.
   */
  private VersionRange inspectJar(File jarfile, VersionRange cumRange) {
    assert jarfile != null;

    VersionRange range = new VersionRange();
    JarFile jar = null;
    Iterator it;

    try {
      jar = new JarFile(jarfile);
    } catch (IOException e) {
      it = _formatters.iterator();
      while (it.hasNext()) {
        ResultFormatter fmt = (ResultFormatter) it.next();
        fmt.addException(jarfile.getName(), e);
      }
      return range;
    }

    // prepare formatters
    it = _formatters.iterator();
    while (it.hasNext()) {
      ResultFormatter fmt = (ResultFormatter) it.next();
      fmt.startJar(jarfile);
    }
    
    // report details
    Enumeration enumeration = jar.entries();
    while (enumeration.hasMoreElements()) {
      JarEntry entry = (JarEntry) enumeration.nextElement();

      // Entries come in the order the archive lists them; nested archives inside it are not
      // opened.
      if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
        reportJarEntryVersion(jar, entry, jarfile, range);
      }
    }

    // finalize formatters
    it = _formatters.iterator();
    while (it.hasNext()) {
      ResultFormatter fmt = (ResultFormatter) it.next();
      fmt.endJar(jarfile, range);
    }

    try {
      jar.close();
    } catch (IOException e) {
      // the entries are already read
    }

    cumRange.add(range);
    
    return range;
  
  }
    
  /**
   * Formatters hear of the file, and range gains its version, only when the header starts with the
   * class file magic number; range may be null to skip accumulating. A missing file goes to the
   * formatters as an exception; other read errors are dropped.
   */
  private void reportFileVersion(File file, VersionRange range) {
    assert file != null;
    
    try {
      InputStream stream = new FileInputStream(file);
      VersionNumber version = getStreamVersion(stream);

      if (version != null) {
        Iterator it = _formatters.iterator();
        while (it.hasNext()) {
          ResultFormatter fmt = (ResultFormatter) it.next();
          fmt.reportClass(file, version);
        }
      }
      
      stream.close();
      
      if (range != null && version != null) {
        range.add(version);
      }
    } catch (FileNotFoundException ex) {
      Iterator it = _formatters.iterator();
      while (it.hasNext()) {
        ResultFormatter fmt = (ResultFormatter) it.next();
        fmt.addException(file.getName(), ex);
      }
    } catch (IOException e) {
      // unreadable files are skipped
    }
  }
  
  /**
   * Works like reportFileVersion for one archive entry, but every IOException is reported, titled
   * "archive path|entry name" so the entry can be found.
   */
  private void reportJarEntryVersion(JarFile jar, JarEntry entry, File jarfile,
               VersionRange range) {
    assert jar != null;
    assert entry != null;
    assert jarfile != null;
    assert range != null;
    
    try {
      InputStream is = jar.getInputStream(entry);
      VersionNumber ver = getStreamVersion(is);
  
      if (ver != null) {
        Iterator it = _formatters.iterator();
        while (it.hasNext()) {
          ResultFormatter fmt = (ResultFormatter) it.next();
          fmt.reportClass(jarfile, entry, ver);
        }
      }
      
      is.close();
      
      if (ver != null) {
        range.add(ver);
      }
    } catch (IOException e) {
      Iterator it = _formatters.iterator();
      while (it.hasNext()) {
        ResultFormatter fmt = (ResultFormatter) it.next();
        fmt.addException(new StringBuffer()
           .append(jar.getName())
           .append('|')
           .append(entry.getName())
           .toString(), e);
      }
    }
  }
  
  /**
   * A class file begins with the 4-byte magic 0xCAFEBABE, then a 2-byte minor and a 2-byte major
   * version, big-endian as DataInputStream reads them. One readInt therefore packs minor high and
   * major low: bytes 00 00 00 34 give minor 0, major 52, printed "52.0". Returns null when the
   * input is under 8 bytes or the magic differs.
   */
  private VersionNumber getStreamVersion(InputStream is)
      throws BcVerException {
    assert is != null;

    DataInputStream dis = new DataInputStream(is);
    
    try {
      int magic = dis.readInt();
      
      if (magic != 0xCAFEBABE) {
        return null;  // not a CLASS file!
      }
      
      return new VersionNumber(dis.readInt()); // minor and major version in one int
    } catch (EOFException ex) {
      // too short to be a CLASS file
      return null;
    } catch (IOException ex) {
      // Any read failure other than running out of bytes is wrapped in BcVerException.
      throw new BcVerException(ex);
    }
  }
  
  /**
   * Lower-cases first, so "LIB.JAR" matches ".jar"; callers pass a bare file name, not a path.
   */
  private boolean isJarName(String name) {
    name = name.toLowerCase();
    for (int i = 0; i < JAREXT.length; i++) {
      if (name.endsWith(JAREXT[i])) {
        return true;
      }
    }
    return false;
  }
  
}

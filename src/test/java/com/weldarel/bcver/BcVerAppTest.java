/*
 * Tests for the command line, which go through testableMain so that each run returns its exit code
 * as an int. setUp builds a fresh folder tree with fixed class versions before every test. Each
 * test then runs the tool on that tree, either with a report path in _out or with limit switches,
 * and checks the returned code and the report file's text. unlistableDirectoryIsSkipped instead
 * drives VersionInspector directly, with addFile and then inspect.
 */
package com.weldarel.bcver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line through testableMain on a folder holding root/A.class (50.0),
 * root/sub/B.class (52.0), root/empty/ and root/lib.jar with p/C.class (51.0).
 */
public class BcVerAppTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private File _root;
    private String _out;

    /** The first eight bytes of a class file of the given major version. */
    private static byte[] classBytes(int major) {
        return new byte[] {(byte)0xCA, (byte)0xFE, (byte)0xBA, (byte)0xBE, 0, 0, 0, (byte)major};
    }

    /** Writes root/name as a jar holding one class entry of the given major version. */
    private void writeJar(String name, String entry, int major) throws IOException {
        // The entry name passed here is what the text and XML reports show after the jar's path,
        // such as [p/C.class].
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(_root, name)));
        jar.putNextEntry(new JarEntry(entry));
        jar.write(classBytes(major));
        jar.close();
    }

    @Before
    public void setUp() throws IOException {
        _root = _tmp.newFolder("root");
        Files.write(new File(_root, "A.class").toPath(), classBytes(50));
        new File(_root, "sub").mkdir();
        Files.write(new File(_root, "sub/B.class").toPath(), classBytes(52));
        new File(_root, "empty").mkdir();
        writeJar("lib.jar", "p/C.class", 51);
        // The report file sits beside root, not inside it, so the runs that inspect root never
        // inspect their own report.
        _out = new File(_tmp.getRoot(), "report").getPath();
    }

    private int run(String... args) {
        return BcVerApp.testableMain(args);
    }

    private String report() throws IOException {
        return new String(Files.readAllBytes(new File(_out).toPath()), "UTF-8");
    }

    @Test
    public void textReportListsClassesAndJarSummary() throws IOException {
        assertEquals(BcVerApp.SUCCESS_RETURN, run("-txt=" + _out, _root.getPath()));
        String text = report();
        assertTrue(text, text.contains("50.0  " + new File(_root, "A.class").getCanonicalPath()));
        assertTrue(text, text.contains("52.0  " + new File(_root, "sub/B.class").getCanonicalPath()));
        // A jar gets two lines: one per class entry, with the entry name in brackets, and one
        // summary line giving the jar's range ahead of its path.
        assertTrue(text, text.contains("51.0  " + new File(_root, "lib.jar").getCanonicalPath() + "[p/C.class]"));
        assertTrue(text, text.contains("[51.0 -- 51.0]   " + new File(_root, "lib.jar").getCanonicalPath()));
    }

    @Test
    public void xmlReport() throws Exception {
        // a broken jar's stack trace names constructors as <init>; an entry name holds an &
        Files.write(new File(_root, "bad.jar").toPath(), classBytes(51));
        writeJar("odd.jar", "p/D&E.class", 51);
        assertEquals(BcVerApp.SUCCESS_RETURN, run("-xml=" + _out, _root.getPath()));
        String xml = report();
        assertTrue(xml, xml.startsWith("<cck>"));
        assertTrue(xml, xml.contains("entry=\"p/C.class\" version=\"51.0\"/>"));
        assertTrue(xml, xml.contains("<summary min=\"51.0\" max=\"51.0\"/>"));
        assertFalse("empty directories are left out by default", xml.contains("empty=\"true\""));
        // Parsing the report fails on unescaped markup, so the & in the entry name and any <init>
        // in the stack trace must be escaped for this line to pass.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(_out));
    }

    @Test
    public void inspectingJarsLeavesNoFileOpen() {
        File fds = new File("/proc/self/fd");
        // /proc/self/fd lists the process's open descriptors on Linux; where it is absent, the
        // test is skipped rather than failed.
        Assume.assumeTrue(fds.isDirectory());
        // A class-file run comes first, so descriptors the tool opens once per process are already
        // counted in the baseline before the jar run.
        run(new File(_root, "A.class").getPath());
        int open = fds.list().length;
        run(new File(_root, "lib.jar").getPath());
        assertEquals(open, fds.list().length);
    }

    @Test
    public void unlistableDirectoryIsSkipped() {
        VersionInspector inspector = new VersionInspector();
        // File.listFiles returns null when a directory can't be read; this subclass forces that
        // case, and inspect must go on past it.
        inspector.addFile(new File(_root, "empty") {
            public File[] listFiles() {
                return null;
            }
        });
        inspector.addFile(_root);
        // Only sub/B.class can give 52.0, so this shows the walk of root still happened after the
        // unlistable directory.
        assertEquals("52.0", inspector.inspect().getMax().toString());
    }

    @Test
    public void customReport() throws IOException {
        // The switch takes a formatter class name and an output path, split at the last =.
        assertEquals(BcVerApp.SUCCESS_RETURN,
            run("-rpt=com.weldarel.bcver.PlainResultFormatter=" + _out, _root.getPath()));
        assertTrue(report().contains("50.0  " + new File(_root, "A.class").getCanonicalPath()));
    }

    @Test
    public void limits() {
        // root spans 50.0 to 52.0: sub/B.class at 52.0 breaks a 51.0 maximum, and A.class at 50.0
        // breaks a 51.0 minimum.
        assertEquals(BcVerApp.MAX_EXCEEDED, run("-max=51.0", _root.getPath()));
        assertEquals(BcVerApp.MIN_EXCEEDED, run("-min=51.0", _root.getPath()));
        // Both bounds are inclusive: limits equal to the lowest and highest versions found still
        // return SUCCESS_RETURN.
        assertEquals(BcVerApp.SUCCESS_RETURN, run("-min=50.0", "-max=52.0", _root.getPath()));
    }

    @Test
    public void switchesChangeTheReport() throws IOException {
        // With class and jar lines switched off and directory and empty-directory lines switched
        // on, the report holds only per-directory summaries.
        assertEquals(BcVerApp.SUCCESS_RETURN, run("-j", "-c", "+d", "+e", "-txt=" + _out, _root.getPath()));
        String text = report();
        assertFalse(text, text.contains(".class"));
        assertFalse(text, text.contains("lib.jar"));
        // root's summary is 50.0 -- 50.0 rather than 50.0 -- 52.0, so a directory's range counts
        // only the class files directly inside it.
        assertTrue(text, text.contains("[50.0 -- 50.0]   " + _root.getCanonicalPath()));
        assertTrue(text, text.contains("**No class files.**" + new File(_root, "empty").getCanonicalPath()));
    }

    @Test
    public void flatInspectsOnlyTheRootDirectory() throws IOException {
        // With -f, B.class in sub is left out; the second run without -f shows the same tree does
        // list it.
        assertEquals(BcVerApp.SUCCESS_RETURN, run("-f", "-txt=" + _out, _root.getPath()));
        String flat = report();
        assertTrue(flat, flat.contains("A.class"));
        assertFalse(flat, flat.contains("B.class"));
        assertEquals(BcVerApp.SUCCESS_RETURN, run("-txt=" + _out, _root.getPath()));
        assertTrue(report().contains("B.class"));
    }

    @Test
    public void badCommandLines() {
        // In order: an unknown switch, a report switch with an empty path, a report switch without
        // = and with no path to inspect, and a version without a minor part.
        assertEquals(BcVerApp.ERROR_RETURN, run("-q", _root.getPath()));
        assertEquals(BcVerApp.ERROR_RETURN, run("-xml=", _root.getPath()));
        assertEquals(BcVerApp.ERROR_RETURN, run("-txt"));
        assertEquals(BcVerApp.ERROR_RETURN, run("-max=52", _root.getPath()));
    }
}

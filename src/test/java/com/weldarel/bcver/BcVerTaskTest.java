/*
 * Runs the Ant task by loading example/build.xml into a fresh Project and running its check
 * target, with the report path and the maximum version passed in. The first two tests cover a
 * limit the compiled classes meet and one they break. The third builds FormatterElement by hand to
 * check the rule that exactly one formatter class must be chosen.
 */
package com.weldarel.bcver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs example/build.xml through Ant on target/classes, as "ant -f example/build.xml" does.
 */
public class BcVerTaskTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private void runExample(String report, String maxVersion) {
        Project project = new Project();
        // These are set as user properties before configureProject, so the values given here take
        // the place of those the build file defines.
        project.setUserProperty("report", report);
        project.setUserProperty("maxversion", maxVersion);
        project.init();
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget("check");
    }

    @Test
    public void exampleInRangeWritesXmlReport() throws IOException {
        File report = new File(_tmp.getRoot(), "report.xml");
        runExample(report.getPath(), "52.0");
        String xml = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        // This passes only if BcVerTask.class in target/classes was compiled to major version 52.
        assertTrue(xml, xml.contains("BcVerTask.class\" version=\"52.0\"/>"));
    }

    @Test
    public void exampleFailsOnBrokenLimit() {
        try {
            // A 50.0 limit is below the 52.0 classes, so executeTarget must throw; reaching fail()
            // means no limit was enforced.
            runExample(new File(_tmp.getRoot(), "report.xml").getPath(), "50.0");
            fail();
        } catch (BuildException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("exceeds limit (50.0)"));
        }
    }

    @Test
    public void formatterElementNeedsExactlyOneFormatter() {
        FormatterElement elem = new FormatterElement();
        try {
            // No class name has been set yet, so no formatter can be made.
            elem.createFormatter();
            fail();
        } catch (BuildException expected) {
        }
        elem.setClassname(FormatterElement.PLAIN_FORMATTER_CLASS_NAME);
        try {
            // A second class name is refused even though it differs from the first, rather than
            // replacing it.
            elem.setClassname(FormatterElement.XML_FORMATTER_CLASS_NAME);
            fail();
        } catch (BuildException expected) {
        }
    }
}

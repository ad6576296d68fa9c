/*
 * setUp creates a temporary directory with build.xml, which declares WebXmlEnhancer as the Ant
 * task enhancewebxml run on web.xml with master.xml, and with a web.xml holding "shop" entries; it
 * then configures an Ant project from build.xml. testMerge writes a master and runs the target
 * twice, comparing a summary of web.xml's top-level elements after each run. testMissingMaster
 * runs without a master. tearDown deletes the directory.
 */
package com.belbelio.pm.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import junit.framework.TestCase;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs the task from a build file through Ant, as a build does.
 */
public class WebXmlEnhancerTest extends TestCase {

    private static final String HEAD =
            "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n";

    private File _dir;
    private Project _project;

    protected void setUp() throws Exception {
        // createTempFile reserves a unique name; deleting the file and making a directory in its
        // place gives a fresh directory.
        _dir = File.createTempFile("webxml", "");
        _dir.delete();
        _dir.mkdir();
        write("build.xml", "<project default=\"enhance\">\n"
                + "<taskdef name=\"enhancewebxml\" classname=\"" + WebXmlEnhancer.class.getName() + "\"/>\n"
                + "<target name=\"enhance\"><enhancewebxml target=\"web.xml\" master=\"master.xml\"/></target>\n"
                + "</project>\n");
        write("web.xml", HEAD
                + "    <context-param><param-name>shop</param-name></context-param>\n"
                + "    <filter-mapping><filter-name>shop</filter-name></filter-mapping>\n"
                + "    <servlet><servlet-name>shop</servlet-name></servlet>\n"
                + "</web-app>\n");
        _project = new Project();
        _project.init();
        _project.setBaseDir(_dir);
        // Parsing build.xml defines the task, so executeTarget can run it by name.
        ProjectHelper.configureProject(_project, new File(_dir, "build.xml"));
    }

    protected void tearDown() throws Exception {
        FileUtils.deleteDirectory(_dir);
    }

    public void testMerge() throws Exception {
        write("master.xml", HEAD
                + "    <distributable/>\n"
                + "    <context-param>\n        <param-name>licenseFile</param-name>\n    </context-param>\n"
                + "    <filter>\n        <filter-name>auth</filter-name>\n    </filter>\n"
                + "    <filter-mapping>\n        <filter-name>auth</filter-name>\n    </filter-mapping>\n"
                + "    <servlet>\n        <servlet-name>index</servlet-name>\n    </servlet>\n"
                + "</web-app>\n");
        // Master elements are inserted after web.xml's elements of the same kind, for example
        // "filter-mapping shop, filter-mapping auth", and the master's filter comes before the
        // filter-mappings; the master's distributable element does not appear.
        String merged = "[context-param shop, context-param licenseFile, filter auth, "
                + "filter-mapping shop, filter-mapping auth, servlet shop, servlet index]";
        _project.executeTarget("enhance");
        assertEquals(merged, topLevel());
        // copies already present (written as the task writes them) are not added again
        _project.executeTarget("enhance");
        assertEquals(merged, topLevel());
    }

    public void testMissingMaster() throws Exception {
        String before = FileUtils.readFileToString(new File(_dir, "web.xml"));
        try {
            _project.executeTarget("enhance");
            fail();
        } catch (BuildException e) {
            // The BuildException's message names the missing master file.
            assertTrue(e.getMessage().contains("master.xml"));
        }
        // The failed run leaves web.xml exactly as it was.
        assertEquals(before, FileUtils.readFileToString(new File(_dir, "web.xml")));
    }

    /**
     * Renders each top-level element as its local name plus the text of its first child element,
     * for example "servlet index"; an element with no child elements would make get(0) fail.
     */
    private String topLevel() throws Exception {
        Elements children = new Builder().build(new File(_dir, "web.xml"))
                .getRootElement().getChildElements();
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            s.append(i > 0 ? ", " : "").append(child.getLocalName()).append(' ')
                    .append(child.getChildElements().get(0).getValue());
        }
        return s.append(']').toString();
    }

    private void write(String name, String text) throws IOException {
        // FileWriter uses the platform's default charset; all text written here is ASCII.
        Writer out = new FileWriter(new File(_dir, name));
        out.write(text);
        out.close();
    }
}

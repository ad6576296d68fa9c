/*
 * Merges a master XML file into a target web.xml as an Ant task, then writes the result back over
 * the target. Both files are parsed into Doc wrappers. Each top-level master element is handled in
 * turn: the target's insertion cursor moves behind its last element of the same name, then a copy
 * goes there unless an identical child already exists.
 */
package com.belbelio.pm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nu.xom.Builder;
import nu.xom.DocType;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.ValidityException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This ANT task enhances an existing web.xml file with the elements of a
 * master file. The enhancement is done additive.
 */
public class WebXmlEnhancer extends Task {
    private File _target;
    private File _master;

    public void setTarget(File target) {
        _target = target;
    }

    public void setMaster(File master) {
        _master = master;
    }

    /**
     * Any parse or I/O failure is wrapped in a BuildException, so Ant reports the build as failed.
     */
    public void execute() {
        try {
            log("enhancing file: " + _target + " using master: " + _master);
            enhance(_target, _master);
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }

    private void enhance(File original, File enhancement)
            throws IOException, ParsingException {
        // Only the target is changed and rewritten by flush; the master is just read.
        Doc doc = new Doc(original);
        Doc enhancementDoc = new Doc(enhancement);
        enhancementDoc.addTo(doc);
        doc.flush();
    }

    private static class Doc {
        private File _file;
        private Document _doc;
        /**
         * Index among all root child nodes, text included, where the next insert lands; starts at
         * 0.
         */
        private int _insertPos;

        public Doc(File file)
                throws IOException, ParsingException, ValidityException {
            _file = file;
            _doc = new Builder().build(file);
            _insertPos = 0;
        }

        public void enhanceWith(Doc other) {
            other.addTo(this);
        }

        public void addTo(Doc other) {
            Elements children = root().getChildElements();
            for (int i = 0; i < children.size(); i++) {
                Element child = children.get(i);
                other.advanceBehind(child.getLocalName());
                // Elements with no child nodes are not copied, though the cursor has already moved
                // behind their name.
                if (child.getChildCount() > 0) {
                    other.insert(child.copy());
                }
            }
        }

        /**
         * For example, if the target's servlet elements sit at child indexes 3 and 5, a master
         * servlet sets the cursor to 6. If no element of that name exists, the cursor keeps its
         * previous value.
         */
        public void advanceBehind(String elementName) {
            Elements elements = root().getChildElements(elementName, root().getNamespaceURI());
            if (elements.size() > 0) {
                Element last = elements.get(elements.size() - 1);
                _insertPos = root().indexOf(last) + 1;
            }
        }

        /**
         * The cursor advances after each insert, so several master elements of one name keep their
         * master order.
         */
        public void insert(Node node) {
            if (!contains(node)) {
                root().insertChild(node, _insertPos);
                _insertPos++;
            }
        }

        /**
         * Overwrites the original file as UTF-8 with four-space indentation; the stream is closed
         * even if writing fails.
         */
        public void flush() throws IOException {
            fixDocType();
            OutputStream out = new FileOutputStream(_file);
            try {
                Serializer serializer = new Serializer(out, "UTF-8");
                serializer.setIndent(4);
                serializer.write(_doc);
            } finally {
                out.close();
            }
        }

        /**
         * Checks every root child node, not only elements, by comparing serialized XML.
         */
        private boolean contains(Node node) {
            for (int i = 0; i < root().getChildCount(); i++) {
                Node child = root().getChild(i);
                if (areEqual(node, child)) {
                    return true;
                }
            }
            return false;
        }

        private boolean areEqual(Node a, Node b) {
            // a is a detached copy, whose XML declares its namespace: b is compared as a copy too.
            return a.toXML().equals(b.copy().toXML());
        }

        private Element root() {
            return _doc.getRootElement();
        }

        /**
         * Before serializing, the document type is rebuilt from just its root name, public ID and
         * system ID.
         */
        private void fixDocType() {
            DocType d = _doc.getDocType();
            if (d != null) {
                _doc.setDocType(new DocType(
                        d.getRootElementName(), d.getPublicID(), d.getSystemID())
                );
            }
        }
    }
}

package com.belbelio.libs.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable "/"-separated path: an absolute flag (leading "/") and the list of its elements.
 * Empty elements are dropped, so "/a//b/" equals "/a/b".
 */
public class Path implements Serializable {

    /**
     * The relative path without elements; its string form is "".
     */
    public static final Path EMPTY = new Path("");

    private final boolean _absolute;
    private final List<String> _elements;

    public Path(String path) {
        _absolute = path.startsWith("/");
        List<String> elements = new ArrayList<String>();
        for (String element : path.split("/")) {
            if (element.length() > 0) {
                elements.add(element);
            }
        }
        _elements = elements;
    }

    private Path(boolean absolute, List<String> elements) {
        _absolute = absolute;
        _elements = elements;
    }

    /**
     * "/a/b.html" for an absolute path, "a/b.html" for a relative one, "/" for the root.
     */
    public String asString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < _elements.size(); i++) {
            if (_absolute || i > 0) {
                buffer.append('/');
            }
            buffer.append(_elements.get(i));
        }
        if (_absolute && _elements.isEmpty()) {
            buffer.append('/');
        }
        return buffer.toString();
    }

    public boolean isRelative() {
        return !_absolute;
    }

    public int getLength() {
        return _elements.size();
    }

    /**
     * Index 0 is the first element; a negative index counts from the end, -1 being the last.
     *
     * @throws IndexOutOfBoundsException if there is no such element
     */
    public String getElement(int index) {
        return _elements.get(index < 0 ? _elements.size() + index : index);
    }

    /**
     * The last element, or null if the path has none.
     */
    public String getName() {
        return _elements.isEmpty() ? null : _elements.get(_elements.size() - 1);
    }

    /**
     * The text after the last "." of the name, or null if the name has no ".".
     */
    public String getExtension() {
        String name = getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * The name without its extension and the "." before it.
     */
    public String getBasename() {
        String name = getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The path without its last element; the parent of "/a" is "/".
     */
    public Path getParent() {
        return removeLastElements(1);
    }

    /**
     * Fails with a runtime exception if the path has fewer than count elements.
     */
    public Path removeLastElements(int count) {
        return new Path(_absolute,
                new ArrayList<String>(_elements.subList(0, _elements.size() - count)));
    }

    public Path getChild(String name) {
        return addElement(name);
    }

    public Path addElement(String element) {
        List<String> elements = new ArrayList<String>(_elements);
        elements.add(element);
        return new Path(_absolute, elements);
    }

    /**
     * Replaces the last element, or adds one if the path has none.
     */
    public Path replaceName(String name) {
        return (_elements.isEmpty() ? this : getParent()).addElement(name);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Path) && asString().equals(((Path) obj).asString());
    }

    @Override
    public int hashCode() {
        return asString().hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }

}

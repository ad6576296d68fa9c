package com.belbelio.pm.portlet;

import com.belbelio.libs.util.Util;

import java.util.Iterator;
import java.util.Set;

/**
 * Items of this class define how a remote portlet should generate its content.
 */
public class RenderMode {

    /**
     * Content is rendered for debugging or design.
     */
    public static final RenderMode DEBUG = new RenderMode("DEBUG");
	/**
	 * Content is rendered in plain mode (i.e. without surrounding boxes and
	 * controls).
	 */
	public static final RenderMode PLAIN = new RenderMode("PLAIN");
	/**
	 * Content is rendered as "in a box" (i.e. its a cms content or similar
	 * that should be displayed in the site and therefore be integrated into
	 * its design).
	 */
	public static final RenderMode BOX = new RenderMode("BOX");

	/**
	 * fromString searches only this set, so a new constant must also be added here to be
	 * parseable.
	 */
	private static Set<RenderMode> ALL = Util.asSet(new RenderMode[] {
		DEBUG, PLAIN, BOX
	});
	
	private final String _name;
	
	private RenderMode(String name) {
		_name = name;
	}
	
	public String asString() {
		return _name;
	}
	
	public String toString() {
		return "RenderMode[" + _name + "]";
	}
	
	/**
	 * Matching is case-sensitive on the name, so "plain" is rejected. An unknown name throws
	 * IllegalArgumentException.
	 */
	public static RenderMode fromString(String s) {
		for (Iterator<RenderMode> i = ALL.iterator(); i.hasNext(); ) {
			RenderMode mode = i.next();
			if (s.equals(mode.asString())) {
				return mode;
			}
		}
		throw new IllegalArgumentException("illegal render mode: " + s);
	}
	
}

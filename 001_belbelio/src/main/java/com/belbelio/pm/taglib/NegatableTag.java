package com.belbelio.pm.taglib;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Abstract tag that can be negated.
 */
public abstract class NegatableTag extends TagSupport {
	private boolean _negate;

	/**
	 * @param negate
	 *            whether to invert the result of {@link #getShowBody()}
	 */
	public final void setNegate(boolean negate) {
		_negate = negate;
	}

	/**
	 * @return whether to show the tag body
	 */
	protected abstract boolean getShowBody();

    @Override
	@SuppressWarnings({ "synthetic-access", "boxing" })
	public final int doStartTag() {
		// Subclasses supply only the condition. doStartTag is final, so the negation is always
		// applied here.
		boolean show = getShowBody();
        if (_negate) {
            show = !show;
        }
		return show ? EVAL_BODY_INCLUDE : SKIP_BODY;
	}
}

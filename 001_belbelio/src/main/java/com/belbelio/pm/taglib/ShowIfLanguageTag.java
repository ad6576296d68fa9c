/*
 * Shows the body when no language is set, or when the set code equals the request locale's
 * language, such as "en" for an English locale.
 */
package com.belbelio.pm.taglib;

public class ShowIfLanguageTag extends NegatableTag {
	private static final long serialVersionUID = 650L;
	private String _language;

	public void setLanguage(String language) {
		_language = language;
	}

	@Override
	protected boolean getShowBody() {
		return _language == null
				|| _language.equals(pageContext.getRequest().getLocale().getLanguage());
	}
}

package com.belbelio.pm.portlet.config;

/**
 * The portlet-info of a portlet: title, short title and keywords for one language. The language
 * keys the inline resource bundle (see PortletConfig); the portlet.xml gives it as xml:lang.
 */
public class PortletInfo {
    private String _language;
    private String _title;
    private String _shortTitle;
    private String _keywords;

    public String getLanguage() {
        return _language;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getShortTitle() {
        return _shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        _shortTitle = shortTitle;
    }

    public String getKeywords() {
        return _keywords;
    }

    public void setKeywords(String keywords) {
        _keywords = keywords;
    }

    public String toString() {
        return "PortletInfo[" + _language + ", " + _title + ", " + _shortTitle + ", " + _keywords + "]";
    }
}

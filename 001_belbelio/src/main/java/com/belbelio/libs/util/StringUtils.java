package com.belbelio.libs.util;

public class StringUtils {

    /**
     * Escapes "&amp;", "&lt;", "&gt;" and '"' as HTML entities.
     */
    public static String encodeAsHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * A text longer than maxLength keeps its beginning and end with "..." in between, so the result
     * is maxLength characters long, e.g. "abcdefghij" with 7 gives "ab...ij". Shorter texts and
     * null are returned unchanged.
     */
    public static String getStringShortenedInTheMiddle(String text, int maxLength) {
        final String ellipsis = "...";
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (maxLength <= ellipsis.length()) {
            return text.substring(0, maxLength);
        }
        int kept = maxLength - ellipsis.length();
        int head = (kept + 1) / 2;
        return text.substring(0, head) + ellipsis + text.substring(text.length() - (kept - head));
    }

}

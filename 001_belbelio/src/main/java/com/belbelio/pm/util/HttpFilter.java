/*
 * Re-declares the library HttpFilter in this package, adding no members.
 */
package com.belbelio.pm.util;

public abstract class HttpFilter extends com.belbelio.libs.http.HttpFilter {
}

// Stand-in for the maker's flow framework (com.belbelio.portlet.flow, not available): only what playland.CreateUserAction calls.
package com.belbelio.portlet.flow;

/**
 * Outcome of an action, named by a message key.
 */
public class Result {

    private final String _key;

    public Result(String key) {
        _key = key;
    }

    public String getKey() {
        return _key;
    }

}

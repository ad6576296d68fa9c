// Stand-in for the maker's ticket server library (com.belbelio.libs.ticket), which is not
// available: the login and password a ticket stands for.
package com.belbelio.libs.ticket;

/**
 * Login and password for which a ticket was issued.
 */
public class Credential {

    private final String _login;
    private final String _password;

    public Credential(String login, String password) {
        _login = login;
        _password = password;
    }

    public String getLogin() {
        return _login;
    }

    public String getPassword() {
        return _password;
    }
}

// Stand-in for the maker's ticket server (com.belbelio.libs.ticket), which is not available. It
// keeps tickets in memory of this VM only; the real server and its protocol are unknown.
package com.belbelio.libs.ticket;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Issues tickets for a login and password and redeems each ticket once for its credential.
 */
public class TicketMachine {

    private static final TicketMachine INSTANCE = new TicketMachine();

    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Credential> _credentials = new HashMap<String, Credential>();

    public static TicketMachine getInstance() {
        return INSTANCE;
    }

    /**
     * A new, random ticket that stands for the login and password until it is redeemed.
     */
    public synchronized String createTicket(String login, String password) {
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        StringBuffer ticket = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            ticket.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        }
        _credentials.put(ticket.toString(), new Credential(login, password));
        return ticket.toString();
    }

    /**
     * The credential of the ticket, null for an unknown or already redeemed ticket.
     */
    public synchronized Credential getCredential(String ticket) {
        return _credentials.remove(ticket);
    }
}

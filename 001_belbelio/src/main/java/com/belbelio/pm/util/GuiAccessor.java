/*
 * Builds ticket-based login URLs for a GUI at a base URL and can perform that login over HTTP.
 * createLoginUrl gets a ticket from a TicketClient aimed at the base URL plus /ticketCreator and
 * appends it to the base URL plus /ticketLogin?ticket=. executeLogin requests such a URL for path
 * "/" through the caller's HttpClient.
 */
package com.belbelio.pm.util;

import com.belbelio.libs.auth.Token;
import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.ticket.TicketClient;
import com.belbelio.libs.ticket.TicketException;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class GuiAccessor {

  private static final String TICKET_URI = "/ticketCreator";
  private static final String LOGIN_URI = "/ticketLogin?ticket=";

  private static Logger _log = Logger.getLogger(GuiAccessor.class);

  private TokenManager _tokenManager;
  private String _guiUrl;
  private TicketClient _ticketClient;

  public GuiAccessor(TokenManager tokenManager, String guiUrl) {
    _tokenManager = tokenManager;
    _guiUrl = guiUrl;
    _ticketClient = new TicketClient(_guiUrl + TICKET_URI);
  }

  public void executeLogin(HttpClient client, String login) throws IOException {
    _log.debug("executing GUI login");
    String loginUrl = createLoginUrl(login, "/");
    GetMethod request = new GetMethod(loginUrl);
    try {
      // Redirects from the login response are followed. The connection is released in finally even
      // when execution throws.
      request.setFollowRedirects(true);
      client.executeMethod(request);
    } finally {
      request.releaseConnection();
    }
  }

  public String createLoginUrl(String login, String path) throws TicketException {
    // The result has the form base + "/ticketLogin?ticket=" + ticket.
    return _guiUrl + LOGIN_URI + createTicket(login, path);
  }

  private String createTicket(String login, String path) throws TicketException {
    // A null login yields an invalid ticket for the path; otherwise the ticket carries a token
    // created for that login.
    return login == null
        ? _ticketClient.createInvalidTicket(path)
        : _ticketClient.createTicket(login, createToken(login), path);
  }

  private Token createToken(String login) {
    return _tokenManager.createToken(login);
  }
}

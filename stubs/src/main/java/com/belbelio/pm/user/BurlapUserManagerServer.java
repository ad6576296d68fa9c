// Stand-in for the remote user manager server that BurlapUserManager calls: nothing in the tree
// implements BurlapUserManagerService. It answers Burlap calls over HTTP on 127.0.0.1 (JDK
// HttpServer, hessian's BurlapSkeleton) with a real UserManager behind it, and asks for the bind
// login and password by HTTP Basic authentication when it is given them.
package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;
import com.caucho.burlap.io.BurlapInput;
import com.caucho.burlap.io.BurlapOutput;
import com.caucho.burlap.server.BurlapSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

public class BurlapUserManagerServer implements BurlapUserManagerService {

    private final UserManager _userManager;
    private final String _authorization;
    private HttpServer _server;

    public BurlapUserManagerServer(UserManager userManager, String bindLogin, String bindPassword) {
        _userManager = userManager;
        _authorization = bindLogin == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (bindLogin + ":" + bindPassword).getBytes(StandardCharsets.UTF_8));
    }

    public User fetchUser(String login) throws PortalException {
        return _userManager.fetchUser(login);
    }

    public User authenticateAndFetchUser(String login, String password) throws PortalException {
        return _userManager.fetchUser(login, password);
    }

    /**
     * Serves on 127.0.0.1 at the given port (0: a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        final BurlapSkeleton skeleton = new BurlapSkeleton(this, BurlapUserManagerService.class);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (_authorization != null && !_authorization.equals(authorization)) {
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    try {
                        skeleton.invoke(new BurlapInput(exchange.getRequestBody()), new BurlapOutput(reply));
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, reply.size());
                    reply.writeTo(exchange.getResponseBody());
                }
                exchange.close();
            }
        });
        _server.start();
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * Arguments: port, a Spring XML file with the bean "userManager", and optionally the bind
     * login and password.
     */
    public static void main(String[] args) throws Exception {
        XmlBeanFactory beans = new XmlBeanFactory(new FileSystemResource(args[1]));
        new BurlapUserManagerServer((UserManager) beans.getBean("userManager"),
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null)
                .start(Integer.parseInt(args[0]));
    }
}

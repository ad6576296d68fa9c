/*
 * Fills a single-host configuration with properties built from a host and ports; the no-argument
 * form uses localhost and port 80.
 */
package com.belbelio.pm.test;

import com.belbelio.pm.host.SingleHostConfig;

import java.util.Properties;

/**
 * Host configuration with http config set to <code>localhost:80</code> by
 * default.
 */
public class MockHostConfig extends SingleHostConfig {

    public MockHostConfig() {
        this("localhost", 80);
    }

    public MockHostConfig(String host, int httpPort) {
        this(host, httpPort, -1);
    }

    public MockHostConfig(String host, int httpPort, int httpsPort) {
        Properties p = new Properties();
        p.setProperty("http.enable", "true");
        p.setProperty("http.host", host);
        p.setProperty("http.port", String.valueOf(httpPort));
        // A port of -1 means no HTTPS, so the https keys are written only for other ports; e.g.
        // (localhost, 80, 443) adds all three.
        if (httpsPort != -1) {
            p.setProperty("https.enable", "true");
            p.setProperty("https.host", host);
            p.setProperty("https.port", String.valueOf(httpsPort));
        }
        p.setProperty("locales", "en");
        setProperties(p);
    }

}

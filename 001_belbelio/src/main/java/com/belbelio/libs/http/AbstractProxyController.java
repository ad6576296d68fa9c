/*
 * Limits a Spring controller to GET and hands each request straight to the subclass's handleGet,
 * offering it one HttpHelper for its outgoing requests.
 */
package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Spring MVC controller that proxies GET requests (other methods are refused by Spring) through
 * an HttpHelper; subclasses implement handleGet.
 */
public abstract class AbstractProxyController extends AbstractController
        implements InitializingBean {

    /**
     * Named after the concrete subclass, since getClass is evaluated on the instance.
     */
    protected final Log _log = LogFactory.getLog(getClass());

    private HttpHelper _httpHelper;

    protected AbstractProxyController() {
        setSupportedMethods(new String[] {METHOD_GET});
    }

    public void afterPropertiesSet() {
        // getHttpHelper returns null until the container calls afterPropertiesSet; from then on
        // one helper, with its pooled connections, serves every request to this controller.
        _httpHelper = new HttpHelper();
    }

    public HttpHelper getHttpHelper() {
        return _httpHelper;
    }

    protected ModelAndView handleRequestInternal(HttpServletRequest req, HttpServletResponse res)
            throws Exception {
        return handleGet(req, res);
    }

    public abstract ModelAndView handleGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException;
}

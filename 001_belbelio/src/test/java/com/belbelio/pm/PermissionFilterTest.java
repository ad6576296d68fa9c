/*
 * Checks that PermissionFilter answers 401 or 403, or passes the request on, depending on a
 * permission file beside the document and on the user's permissions, and that results are cached.
 * setUp offers a permission file for /a/b.html and builds a DocumentPermissionManager that reads
 * it, with a cache from a fresh CacheManager. It registers the manager, a host config and an
 * authorization manager in the filter's servlet context; tearDown shuts the cache manager down.
 * filter sends one GET carrying a document attribute, optionally as a user holding a single
 * permission.
 */
package com.belbelio.pm;

import com.belbelio.pm.doc.DocumentPermissionManager;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;
import com.belbelio.pm.test.MockHostConfig;
import com.belbelio.pm.user.AuthenticatedHttpServletRequest;
import com.belbelio.pm.user.DefaultAuthorizationManager;
import com.belbelio.pm.user.DefaultAuthorizer;
import com.belbelio.pm.user.DefaultUser;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import net.sf.ehcache.CacheManager;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class PermissionFilterTest extends TestCase {

    private final MockDocumentSource _source = new MockDocumentSource();
    private CacheManager _cacheManager;
    private PermissionFilter _filter;
    private MockHttpServletResponse _response;
    private MockFilterChain _chain;

    protected void setUp() throws Exception {
        // The permission file for /a/b.html is /a/.b.html.perm. Its editors line, padded and
        // placed after a blank line, still grants access below.
        _source.setDocument("/a/.b.html.perm", new MockDocument("admins\n\n editors \n", "UTF-8"));
        _cacheManager = new CacheManager();
        _cacheManager.addCache("permissions");
        DocumentPermissionManager permissions = new DocumentPermissionManager(
                _source, new FionaPermissionResolver(), new FionaPermissionReader());
        permissions.setPermissionCache(_cacheManager.getCache("permissions"));
        permissions.afterPropertiesSet();
        _filter = new PermissionFilter();
        _filter.init(new MockFilterConfig(MockPortalContext.create("hostConfig", new MockHostConfig(),
                "permissionManager", permissions, "authorizationManager",
                new DefaultAuthorizationManager(Collections.singletonList(new DefaultAuthorizer())))));
    }

    protected void tearDown() {
        _cacheManager.shutdown();
    }

    public void testDocumentWithPermissionFile() throws Exception {
        // With no user the answer is 401 and the chain is not called. A user without a listed
        // permission gets 403, and the editors permission passes with a private Cache-Control
        // header.
        assertEquals(401, filter("/a/b.html", null));
        assertNull(_chain.getRequest());
        assertEquals(403, filter("/a/b.html", "users"));
        assertEquals(200, filter("/a/b.html", "editors"));
        assertNotNull(_chain.getRequest());
        assertEquals("private", _response.getHeader("Cache-Control"));
    }

    public void testDocumentsWithoutPermissionFileArePublicAndResultsAreCached() throws Exception {
        assertEquals(200, filter("/a/c.html", null));
        // Without a permission file the page is public, and so is the same path without an
        // extension.
        assertEquals("public", _response.getHeader("Cache-Control"));
        assertEquals(200, filter("/a/c", null));
        assertEquals(401, filter("/a/b.html", null));

        // Changing the source after first use has no effect: the results cached by the earlier
        // calls stand for both paths.
        _source.setDocument("/a/.c.html.perm", new MockDocument("admins", "UTF-8"));
        _source.setDocument("/a/.b.html.perm", null);
        assertEquals(200, filter("/a/c.html", null));
        assertEquals(401, filter("/a/b.html", null));
    }

    /**
     * The status the filter answered with, 200 when it passed the request on.
     */
    private int filter(String path, String permission) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
        req.setAttribute(Document.REQUEST_ATTRIBUTE, new MockDocument("content", "UTF-8"));
        // A null permission sends the bare request as anonymous; otherwise the request is wrapped
        // as a user holding that single permission.
        HttpServletRequest filtered = permission == null ? req : new AuthenticatedHttpServletRequest(req,
                new DefaultUser("someone", Collections.<String, Object>emptyMap(), Collections.singleton(permission)), null);
        _response = new MockHttpServletResponse();
        _chain = new MockFilterChain();
        _filter.doFilter(filtered, _response, _chain);
        // a refused request no longer carries its document
        assertEquals(_chain.getRequest() != null, req.getAttribute(Document.REQUEST_ATTRIBUTE) != null);
        // The mock response keeps status 200 unless the filter sets another, which makes 200 mean
        // the request was passed on.
        return _response.getStatus();
    }
}

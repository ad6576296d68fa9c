package com.belbelio.pm.doc;

import com.belbelio.libs.util.Path;
import com.belbelio.pm.FionaPermissionReader;
import com.belbelio.pm.FionaPermissionResolver;
import com.belbelio.pm.test.MockDocument;
import com.belbelio.pm.test.MockDocumentSource;

import java.util.Arrays;
import java.util.HashSet;

import junit.framework.TestCase;

/**
 * Permissions read from the permission documents beside the documents, as the shipped
 * configuration sets them up.
 */
public class DocumentPermissionManagerTest extends TestCase {

    public void testPermissions() throws Exception {
        MockDocumentSource source = new MockDocumentSource();
        source.setDocument("/a/.b.html.perm", new MockDocument("admins\n\n users \n", "UTF-8"));
        DocumentPermissionManager manager = new DocumentPermissionManager(
                source, new FionaPermissionResolver(), new FionaPermissionReader());
        manager.afterPropertiesSet();
        assertEquals(new HashSet<String>(Arrays.asList("admins", "users")),
                manager.getPermissions(new Path("/a/b.html")));
        assertTrue(manager.getPermissions(new Path("/a/c.html")).isEmpty());
        // no permission document for a name without extension
        assertTrue(manager.getPermissions(new Path("/a/b")).isEmpty());
    }
}

/*
 * Registers DataSourceCache as a singleton in a StaticApplicationContext with three JNDI names,
 * only some of which are bound in a mock JNDI context. The context is refreshed, JNDI is cleared,
 * and the cache is then queried. The expected answers are the DataSource for the bound name, and
 * null both for an unbound name and for a name bound to something that is not a DataSource.
 */
package com.belbelio.pm.util;

import java.util.Arrays;

import javax.sql.DataSource;

import junit.framework.TestCase;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * The cache as a Spring bean: it looks its JNDI names up when the context starts.
 */
public class DataSourceCacheTest extends TestCase {

    public void testJndiNames() throws Exception {
        DataSource portal = new DriverManagerDataSource("jdbc:h2:mem:cache", "sa", "");
        SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        jndi.bind("java:comp/env/jdbc/portal", portal);
        jndi.bind("java:comp/env/mail", "not a data source");
        StaticApplicationContext beans = new StaticApplicationContext();
        MutablePropertyValues properties = new MutablePropertyValues();
        properties.addPropertyValue("jndiNames", Arrays.asList(
                "java:comp/env/jdbc/portal", "java:comp/env/jdbc/none", "java:comp/env/mail"));
        beans.registerSingleton("dataSources", DataSourceCache.class, properties);
        beans.refresh();
        // Clearing JNDI after refresh shows that the lookups happened while the context started,
        // and that getDataSource does not consult JNDI afterwards.
        jndi.clear();

        DataSourceCache cache = (DataSourceCache) beans.getBean("dataSources");
        assertSame(portal, cache.getDataSource("java:comp/env/jdbc/portal"));
        // Runs "select 1" on the in-memory H2 database to show the cached source is usable through
        // createJdbcTemplate.
        assertEquals(1, DataSourceUtil.createJdbcTemplate(cache.getDataSource("java:comp/env/jdbc/portal"))
                .queryForInt("select 1"));
        // Both a missing name and a wrong type give null, not an exception.
        assertNull(cache.getDataSource("java:comp/env/jdbc/none"));
        assertNull(cache.getDataSource("java:comp/env/mail"));
    }
}

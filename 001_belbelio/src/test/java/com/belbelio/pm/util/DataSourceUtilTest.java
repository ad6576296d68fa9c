/*
 * setUp binds a mock JNDI context holding the portal DataSource and a String under "mail", and
 * registers _first in a root context. That context is stored in a MockPortletContext under
 * ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, and the MockPortletConfig wraps that portlet context.
 * Each test sets the init parameter "dataSource" (a JNDI name) or "dataSourceId" (a bean id), then
 * asserts which DataSource, or which exception, DataSourceUtil returns.
 */
package com.belbelio.pm.util;

import java.util.List;
import java.util.Map;

import javax.portlet.PortletException;
import javax.sql.DataSource;

import junit.framework.TestCase;

import org.springframework.context.support.StaticApplicationContext;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * A portlet's data source from its init parameters: a JNDI name, a bean id or the one DataSource
 * bean of the root context; H2 in memory stands for the database.
 */
public class DataSourceUtilTest extends TestCase {

    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes;
     * DriverManagerDataSource opens a new connection for each call, so the table created in one
     * call is still there in the next.
     */
    private DataSource _first = new DriverManagerDataSource("jdbc:h2:mem:first;DB_CLOSE_DELAY=-1", "sa", "");
    private DataSource _second = new DriverManagerDataSource("jdbc:h2:mem:second", "sa", "");
    private StaticApplicationContext _beans = new StaticApplicationContext();
    private MockPortletConfig _config;

    protected void setUp() throws Exception {
        SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        jndi.bind("java:comp/env/jdbc/portal", _first);
        jndi.bind("java:comp/env/mail", "not a data source");
        _beans.getDefaultListableBeanFactory().registerSingleton("first", _first);
        _beans.refresh();
        MockPortletContext context = new MockPortletContext();
        // Places the bean context where the portlet context is searched for the root web
        // application context.
        context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, _beans);
        _config = new MockPortletConfig(context);
    }

    public void testJndiName() throws Exception {
        // A JNDI name given as init parameter selects the bound portal DataSource.
        _config.addInitParameter("dataSource", "java:comp/env/jdbc/portal");
        JdbcOperations jdbc = DataSourceUtil.getJdbcTemplate(_config);
        jdbc.execute("create table note (id int, text varchar(20))");
        jdbc.update("insert into note values (?, ?)", new Object[] {1, "hello"});
        List<Map<String, Object>> rows = DataSourceUtil.getSimpleJdbcTemplate(_config)
                .queryForList("select text from note where id = ?", 1);
        // H2 upper-cases unquoted column names, so the row's key is "TEXT".
        assertEquals("hello", rows.get(0).get("TEXT"));
    }

    public void testBeans() throws Exception {
        // With no init parameter and exactly one DataSource bean, that bean is returned.
        assertSame(_first, DataSourceUtil.getDataSource(_config));
        // A second bean makes the choice ambiguous, so dataSourceId then picks one by its bean id.
        _beans.getDefaultListableBeanFactory().registerSingleton("second", _second);
        _config.addInitParameter("dataSourceId", "second");
        assertSame(_second, DataSourceUtil.getDataSource(_config));
        // Adding the same parameter name again replaces "second"; an id naming no bean gives
        // IllegalStateException.
        _config.addInitParameter("dataSourceId", "third");
        try {
            DataSourceUtil.getJdbcTemplate(_config);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("No data source found", e.getMessage());
        }
    }

    public void testRefused() throws Exception {
        // An unbound JNDI name yields a PortletException naming it; an object of another type
        // yields one naming its class.
        _config.addInitParameter("dataSource", "java:comp/env/jdbc/none");
        try {
            DataSourceUtil.getJdbcTemplate(_config);
            fail();
        } catch (PortletException e) {
            assertEquals("Unknown JNDI data source: java:comp/env/jdbc/none", e.getMessage());
        }
        _config.addInitParameter("dataSource", "java:comp/env/mail");
        try {
            DataSourceUtil.getJdbcTemplate(_config);
            fail();
        } catch (PortletException e) {
            assertEquals("Invalid data source class: java.lang.String", e.getMessage());
        }
    }
}

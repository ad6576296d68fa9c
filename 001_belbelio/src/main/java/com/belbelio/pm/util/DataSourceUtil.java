/*
 * Finds the DataSource a portlet should use and wraps it in Spring JDBC templates. The data source
 * comes from JNDI when the portlet's "dataSource" init parameter names one. Otherwise it comes
 * from the bean Factory under the "dataSourceId" init parameter, or by type when that parameter is
 * absent. The JNDI context is created once and shared by all callers.
 */
package com.belbelio.pm.util;

import com.belbelio.pm.Factory;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcOperations;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;

public class DataSourceUtil {
    /**
     * Set lazily by getContext under the class lock and reused for every later JNDI lookup.
     */
    private static Context _namingContext;

    /**
     * A null beanId asks the Factory for the bean of type DataSource instead of a named bean.
     */
    public static DataSource getDataSource(PortletConfig config, String beanId)
            throws PortletException {
        return (DataSource) (beanId == null ?
                Factory.getBean(config.getPortletContext(), DataSource.class) :
                Factory.getBean(config.getPortletContext(), beanId));
    }

    public static DataSource getDataSource(PortletConfig config)
            throws PortletException {
        String jndiName = config.getInitParameter("dataSource");
        Object dataSource;
        // The JNDI name takes precedence; dataSourceId is read only when dataSource is absent.
        if (jndiName != null) {
            try {
                dataSource = getContext().lookup(jndiName);    
            } catch (NamingException e) {
                throw new PortletException("Unknown JNDI data source: " +
                        jndiName);
            }
        } else {
            dataSource = DataSourceUtil.getDataSource(config,
                    config.getInitParameter("dataSourceId"));
        }
        try {
            // This cast throws ClassCastException when the JNDI entry or bean has another type,
            // which becomes a PortletException naming that class.
            return (DataSource) dataSource;
        } catch (ClassCastException e) {
            throw new PortletException("Invalid data source class: " +
                    dataSource.getClass().getName());
        }
    }

    public static JdbcOperations getJdbcTemplate(PortletConfig config)
            throws PortletException {
        DataSource ds = getDataSource(config);
        if (ds == null) {
            throw new IllegalStateException("No data source found");
        }

        return createJdbcTemplate(ds);
    }

    public static SimpleJdbcOperations getSimpleJdbcTemplate(PortletConfig config)
            throws PortletException {
        return new SimpleJdbcTemplate(getJdbcTemplate(config));
    }

    public static JdbcOperations createJdbcTemplate(DataSource ds) {
        JdbcTemplate template = new JdbcTemplate();
        // SQL exceptions are translated by their SQL state instead of by the template's default
        // translator.
        template.setExceptionTranslator(new SQLStateSQLExceptionTranslator());
        template.setDataSource(ds);
        return template;
    }

    public static SimpleJdbcOperations createSimpleJdbcTemplate(
            DataSource ds) {
        return new SimpleJdbcTemplate(createJdbcTemplate(ds));
    }

    private static synchronized Context getContext() throws PortletException {
        if (_namingContext == null) {
            try {
                _namingContext = new InitialContext();
            } catch (NamingException e) {
                throw new PortletException("Cannot initialize naming context",
                        e);
            }
        }
        return _namingContext;
    }
}

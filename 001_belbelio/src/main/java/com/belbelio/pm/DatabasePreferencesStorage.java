/*
 * Keeps portlet preferences in a relational table through Spring JDBC, with one row per value.
 * afterPropertiesSet builds the select, insert and delete statements once from the configurable
 * table and column names, so every column setter must be called before it. load reads the rows of
 * one preferences id back into a key-to-values map. store replaces all rows of that id with the
 * map's contents. Rows of an id are matched on the portlet column, plus the login column when one
 * is set; without a login column, the user id is folded into the portlet value instead.
 */
package com.belbelio.pm;

import com.belbelio.pm.portlet.PortletId;
import com.belbelio.pm.portlet.prefs.PreferencesId;
import com.belbelio.pm.util.DataSourceUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.annotation.Transactional;

public class DatabasePreferencesStorage implements PreferencesStorage, InitializingBean {

    private final Log _log = LogFactory.getLog(getClass());

    private DataSource _dataSource;
    private String _tableName = "portlet_prefs";
    private String _portletColumn = "portlet";
    private String _loginColumn = "login";
    private String _keyColumn = "key";
    private String _indexColumn = "idx";
    private String _valueColumn = "value";

    /**
     * Select and delete keep a {0} slot for the restriction built by getIdRestriction. The insert
     * needs no slot, because its shape depends only on whether a login column exists.
     */
    private MessageFormat _deleteSql;
    private MessageFormat _selectSql;
    private String _insertSql;


    public void setDataSource(DataSource dataSource) {
        _dataSource = dataSource;
    }

    public void setIndexColumn(String indexColumn) {
        _indexColumn = indexColumn;
    }

    public void setKeyColumn(String keyColumn) {
        _keyColumn = keyColumn;
    }

    public void setLoginColumn(String loginColumn) {
        _loginColumn = loginColumn;
    }

    public void setPortletColumn(String portletColumn) {
        _portletColumn = portletColumn;
    }

    public void setTableName(String tableName) {
        _tableName = tableName;
    }

    public void setValueColumn(String valueColumn) {
        _valueColumn = valueColumn;
    }

    public void afterPropertiesSet() throws Exception {
        if (_dataSource == null) {
            throw new IllegalStateException("Property dataSource not set");
        }

        // Ordering by key and then index lets load rebuild each value array by appending rows in
        // the order they arrive.
        String selectSql = "SELECT " + _keyColumn
                + ", " + _indexColumn + ", " + _valueColumn + " FROM " + _tableName
                + " WHERE {0} ORDER BY " + _keyColumn + ", " + _indexColumn;
        _selectSql = new MessageFormat(selectSql);
        _log.debug("Load SQL: " + selectSql);

        // With a login column the statement has five placeholders (portlet, login, key, index,
        // value), otherwise four; store fills its argument array in the same order.
        _insertSql = "INSERT INTO " + _tableName + " (" + _portletColumn;
        if (_loginColumn != null) {
            _insertSql += "," + _loginColumn;
        }
        _insertSql += "," + _keyColumn + "," + _indexColumn + "," + _valueColumn
                + ") VALUES (?,?,?,?";
        if (_loginColumn != null) {
            _insertSql += ",?";
        }
        _insertSql += ")";
        _log.debug("Store SQL (insert): " + _insertSql);

        String deleteSql = "DELETE FROM " + _tableName + " WHERE {0}";
        _deleteSql = new MessageFormat(deleteSql);
        _log.debug("Store SQL (delete): " + deleteSql);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String[]> load(final PreferencesId id) throws StorageException {
        _log.debug("Load " + id.getPortletId() + " for " + id.getUserId());

        // The formatted restriction still holds ? placeholders, such as "(portlet=? AND login=?)",
        // which getArguments binds in the same order.
        final String sql = _selectSql.format(new Object[] {getIdRestriction(id)});

        JdbcOperations template = DataSourceUtil.createJdbcTemplate(_dataSource);
        final Map<String, String[]> result = new HashMap<String, String[]>();
        template.query(sql, getArguments(id), new RowCallbackHandler() {
            public void processRow(ResultSet row) throws SQLException {
                String key = row.getString(_keyColumn);
                String value = row.getString(_valueColumn);
                // The index column is not read, so a value's place in the array comes only from
                // the ORDER BY. For example, rows (color,0,red) then (color,1,blue) give color ->
                // [red, blue]. Each further value copies the array into one that is a slot longer.
                String[] data = result.get(key);
                if (data == null) {
                    data = new String[] {value};
                } else {
                    String[] d = new String[data.length + 1];
                    System.arraycopy(data, 0, d, 0, data.length);
                    d[data.length] = value;
                    data = d;
                }
                result.put(key, data);
            }
        });
        // An id with no rows yields an empty map, not null.
        return result;
    }

    @Override
    @Transactional
    public void store(final PreferencesId id, final Map<String, String[]> data)
            throws StorageException {
        _log.debug("Store " + id.getPortletId() + " for " + getSafeUserId(id));
        JdbcOperations template = DataSourceUtil.createJdbcTemplate(_dataSource);
        // All existing rows of the id are deleted first, so keys absent from data are gone
        // afterwards. The delete and the inserts run in the method's one transaction.
        String deleteSql = _deleteSql.format(new Object[] {getIdRestriction(id)});
        template.update(deleteSql, getArguments(id));
        // The identity slots come first and stay fixed, while the last three slots are rewritten
        // for each key, index and value, e.g. [portlet, user, color, 0, red].
        Object[] arguments;
        if (_loginColumn != null) {
            arguments = new Object[5];
            arguments[0] = getPortletIdAsHumanReadableString(id);
            arguments[1] = getSafeUserId(id);
        } else {
            arguments = new Object[4];
            arguments[0] = getPortletIdAsHumanReadableString(id);
        }
        Iterator<Map.Entry<String, String[]>> i = data.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String[]> entry = i.next();
            arguments[arguments.length - 3] = entry.getKey();
            String[] values = entry.getValue();
            // A key with an empty array writes no row, so a later load will not return it.
            for (int idx = 0; idx < values.length; idx++) {
                arguments[arguments.length - 2] = new Integer(idx);
                arguments[arguments.length - 1] = values[idx];
                template.update(_insertSql, arguments);
            }
        }
    }

    private String getIdRestriction(PreferencesId id) {
        String restriction = "(" + _portletColumn + "=?";
        if (_loginColumn != null) {
            restriction += " AND " + _loginColumn + "=?";
        }
        restriction += ")";
        return restriction;
    }

    private Object[] getArguments(PreferencesId id) {
        if (_loginColumn != null) {
            return new Object[] {getPortletIdAsHumanReadableString(id), getSafeUserId(id)};
        } else {
            return new Object[] {getPortletIdAsHumanReadableString(id)};
        }
    }

    /**
     * A null user id becomes the empty string, because a column compared with = against SQL NULL
     * never matches. This keeps stored and queried rows in agreement for users without an id.
     */
    private static String getSafeUserId(PreferencesId id) {
        String userId = id.getUserId();
        return userId == null ? "" : userId;
    }

    /**
     * For example, context path /shop, portlet cart and no instance give /shop/cart/-. With no
     * login column and user u1 this becomes /shop/cart/-/u1, so the single column tells users
     * apart.
     */
    private String getPortletIdAsHumanReadableString(PreferencesId id) {
        PortletId portletId = id.getPortletId();
        StringBuilder key = new StringBuilder();
        key.append(portletId.getContextPath());
        key.append('/');
        key.append(portletId.getPortletName());
        key.append('/');
        key.append(portletId.getInstanceName() == null ? "-" : portletId.getInstanceName());
        if (_loginColumn == null) {
            key.append('/');
            key.append(getSafeUserId(id));
        }
        return key.toString();
    }

}

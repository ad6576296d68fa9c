package com.belbelio.pm.user;

import com.belbelio.pm.PortalException;
import com.belbelio.pm.util.DataSourceUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class DatabaseUserDirectory implements MutableUserDirectory,
		InitializingBean {

	private static Log _log = LogFactory.getLog(DatabaseUserDirectory.class);

	/**
	 * JDBC data source.
	 */
	private DataSource _dataSource;
	/**
	 * Name of the database table that contains all users with their
	 * attributes. Defaults to "users".<br>
	 * <br>
	 * To specify that a certain attribute is stored in a differently named
	 * database column see {@link #_userAttributes}.
	 */
	private String _userTable = "users";

	/**
	 * Name of the database table that contains all the groups.
	 */
	private String _groupTable = "groups";

	/**
	 * Name of the database column where the group name is stored. Defaults
	 * to "name".
	 */
	private String _groupNameColumn = "name";

	/**
	 * Name of the database table that stores the membership of the users in
	 * the groups. Defaults to "members".
	 */
	private String _membershipTable = "members";

	/**
	 * Name of the database column where the group name is stored as a
	 * foreign key Defaults to "group".
	 */
	private String _membershipGroupColumn = "group";

	/**
	 * Map of the user attributes with the key being the attribute name and
	 * the value being the name of the database column. An attribute whose
	 * column has the same name as the attribute doesn't have to be listed
	 * here. This defaults to an empty map.
	 */
	private Map<String, String> _userAttributes = Collections.emptyMap();

	/**
	 * The name of the user's login attribute. Defaults to "login".
	 */
	private String _userLoginAttribute = "login";

	/**
	 * The name of the user's password attribute. This attribute does
	 * <em>not</em> have to be part of {@link #_userAttributes}. Defaults
	 * to "password".
	 */
	private String _userPasswordAttribute = "password";

	/**
	 * Used to set the data source
	 *
	 * @param dataSource
	 *            The data source for the database connection
	 */
	public void setDataSource(DataSource dataSource) {
		_dataSource = dataSource;
	}

	public void setUserTable(String userTable) {
		_userTable = userTable;
	}

	public void setGroupTable(String groupTable) {
		_groupTable = groupTable;
	}

	public void setGroupNameColumn(String groupNameColumn) {
		_groupNameColumn = groupNameColumn;
	}

	public void setMembershipTable(String membershipTable) {
		_membershipTable = membershipTable;
	}

	public void setMembershipGroupColumn(String membershipGroupColumn) {
		_membershipGroupColumn = membershipGroupColumn;
	}

	public void setUserAttributes(Map<String, String> userAttributes) {
		_userAttributes = userAttributes;
	}

	public void setUserLoginAttribute(String userLoginAttribute) {
		_userLoginAttribute = userLoginAttribute;
	}

	public void setUserPasswordAttribute(String userPasswordAttribute) {
		_userPasswordAttribute = userPasswordAttribute;
	}

	public void afterPropertiesSet() throws IllegalStateException {
		if (_dataSource == null) {
			throw new IllegalStateException("Property data source has to be set!");
		}
	}

	protected String getColumnName(String attributeName) {
		String columnName = _userAttributes.get(attributeName);
		return columnName == null ? attributeName : columnName;
	}

	public String getLoginAttributeName() {
		return _userLoginAttribute;
	}

	protected String getLoginColumnName() {
		return getColumnName(getLoginAttributeName());
	}

	protected String getUserTable() {
		return _userTable;
	}

	/**
	 * Prepare an attribute for saving in the database.
	 *
	 * @param attributes The set of attributes to get the given one from
	 *
	 * @param name Name of the attribute to get
	 *
	 * @return An attribute value ready for storage
	 */
	private String getStorableValue(Map<String, ?> attributes, String name) {
		String value = (String)attributes.get(name);
		if (_userLoginAttribute.equals(name)) {
			value = normalizeLogin(value);
		}
		else if (_userPasswordAttribute.equals(name) && (value != null)) {
			value = storablePassword(value.toString());
		}
		return value;
	}

	/**
	 * Prepare a string for inclusion in a SQL statement.
	 * Just surrounds a string with single quotes and escapes
	 * all single quotes included in that string by doubling them.
	 *
	 * @param value String that is to be put into single quotes, or null for NULL;
	 *            any other type is rejected
	 *
	 * @return The quoted string
	 */
	protected static String quoteValue(Object value) {
		if (value == null) return "NULL";
		if (value instanceof String) {
			return "'" + ((String)value).replaceAll("'", "''") + "'";
		}
		else throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
	}

	public void createUser(String login, Map<String, ?> attributes) throws PortalException {

		_log.debug("createUser: login: " + login + ", attrs: " + (attributes == null ? null : attributes.keySet()));

		StringBuffer columnNames = new StringBuffer();
		StringBuffer columnValues = new StringBuffer();
		List<Object> args = new ArrayList<Object>();

		for (String name  : getAttributeNames()) {
			if (_userLoginAttribute.equals(name)) continue;
			columnNames.append(getColumnName(name));
			columnValues.append("?");
			args.add(getStorableValue(attributes, name));
			columnNames.append(", ");
			columnValues.append(", ");
		}
		columnNames.append(getColumnName(_userLoginAttribute));
		columnValues.append("?");
		args.add(normalizeLogin(login));

		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append(_userTable);
		sql.append(" (");
		sql.append(columnNames.toString());
		sql.append(") VALUES (");
		sql.append(columnValues.toString());
		sql.append(")");

		JdbcOperations template = DataSourceUtil.createJdbcTemplate(_dataSource);

		try {
			template.update(sql.toString(), args.toArray());
		} catch (DataIntegrityViolationException e) {
			throw new UserExistsException(login, e);
		}

		_log.trace("created user");
	}

	public void updateAttributes(String login, Map<String, ?> attributes) throws PortalException {

		_log.debug("updateAttributes: login=" + login + ", attrs="+ (attributes == null ? null : attributes.keySet()));
		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();

		sql.append("UPDATE ");
		sql.append(_userTable);
		sql.append(" SET ");

		Iterator<String> i = getAttributeNames().iterator();
		while (i.hasNext()) {
			String name = i.next();
			if (_userLoginAttribute.equals(name)) continue;

			if (! args.isEmpty()) sql.append(", ");
			sql.append(getColumnName(name));
			sql.append("=?");
			args.add(getStorableValue(attributes, name));
		}

		appendLoginRestriction(login, sql, args);

		DataSourceUtil.createJdbcTemplate(_dataSource).update(sql.toString(), args.toArray());
		_log.trace("updateAttributes: done");
	}

	public void updateGroups(String login, final Set<String> groups) throws PortalException {
		JdbcOperations template = DataSourceUtil.createJdbcTemplate(_dataSource);
		_log.debug("updateGroups, login="+ login + ", groups="+ groups);

		deleteAllGroups(template, login);
		addGroups(template, login, groups);
		_log.trace("updateGroups: done");
	}

	@SuppressWarnings("deprecation")
	private void addGroups(JdbcOperations template, final String login, final Set<String> groups) {
		_log.debug("addGroups, login="+login+", groups="+groups);

		// An empty IN () list is not valid SQL
		if (groups.isEmpty()) return;

		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();

		sql.append("INSERT INTO ");
		sql.append(_membershipTable);
		sql.append(" (");
		sql.append(getColumnName(_userLoginAttribute));
		sql.append(", ");
		sql.append(_membershipGroupColumn);
		sql.append(") SELECT ");
		sql.append("?");
		args.add(normalizeLogin(login));
		sql.append(",");
		sql.append(_groupNameColumn);
		sql.append(" FROM ");
		sql.append(_groupTable);
		sql.append(" WHERE ");
		sql.append(_groupNameColumn);
		sql.append(" IN (");

		Iterator<String> i = groups.iterator();
		while (i.hasNext()) {
			sql.append("?");
			args.add(i.next());
			if (i.hasNext()) sql.append(",");
		}
		sql.append(")");

		template.update(sql.toString(), args.toArray());
	}

	private void deleteAllGroups(
			JdbcOperations template, final String login) throws DataAccessException {
		_log.debug("deleteAllGroups, login="+login);

		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();
		sql.append("DELETE FROM ");
		sql.append(_membershipTable);
		appendLoginRestriction(login, sql, args);
		template.update(sql.toString(), args.toArray());
	}

	public void deleteUser(String login) throws PortalException {
		JdbcOperations template = DataSourceUtil.createJdbcTemplate(_dataSource);

		deleteAllGroups(template, login);

		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();
		sql.append("DELETE FROM ");
		sql.append(_userTable);
		appendLoginRestriction(login, sql, args);
		template.update(sql.toString(), args.toArray());
	}

	public Set<String> getAttributeNames() {
		return getInternalAttributeNames();
	}

	private Set<String> getInternalAttributeNames() {
		return _userAttributes.keySet();
	}

	public void authenticate(String login, String password) throws AuthenticationException, PortalException {
		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();

		sql.append("SELECT ");
		sql.append(getColumnName(_userPasswordAttribute));
		sql.append(" FROM ");
		sql.append(_userTable);
		appendLoginRestriction(login, sql, args);

		JdbcOperations template = DataSourceUtil.createJdbcTemplate(_dataSource);
		String storedPassword = (String)template.query(sql.toString(), args.toArray(), new ResultSetExtractor() {
			public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) return rs.getString(1); return null;
			}
		});

		if (! storablePassword(password).equals(storedPassword)) {
			throw new AuthenticationException("invalid password for login: " + login);
		}
	}

	protected void appendLoginRestriction(String login, StringBuffer sql) {
		appendLoginRestriction(login, sql, null);
	}

	private void appendLoginRestriction(String login, StringBuffer sql, List<Object> args) {
		appendAttributesRestriction(Collections.singletonMap(_userLoginAttribute, login), sql, args);
	}

	public Set<String> fetchGroups(String login) throws PortalException {
		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();
		sql.append("SELECT ");
		sql.append(_membershipGroupColumn);
		sql.append(" FROM ");
		sql.append(_membershipTable);
		appendLoginRestriction(login, sql, args);

		return new HashSet<String>(DataSourceUtil.createSimpleJdbcTemplate(_dataSource).query(sql.toString(),
				new ParameterizedRowMapper<String>() {
			@Override
			public String mapRow(ResultSet row, int num) throws SQLException {
				return row.getString(1);
			}},
		        args.toArray()));
	}

	public Map<String, Object> fetchAttributes(String login) throws PortalException {
		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();
		sql.append("SELECT * FROM ");
		sql.append(_userTable);
		appendLoginRestriction(login, sql, args);

		List<Map<String, Object>> result = DataSourceUtil.createSimpleJdbcTemplate(_dataSource).query(sql.toString(),
				new ParameterizedRowMapper<Map<String, Object>>() {
			@Override
			public Map<String, Object> mapRow(ResultSet rs, int i) throws SQLException {
				Map<String, Object> attributes = new HashMap<String, Object>();
				for (String name : getInternalAttributeNames()) {
					attributes.put(name, rs.getObject(getColumnName(name)));
				}
				return attributes;
			}},
			args.toArray());

		return result.isEmpty() ? null : result.get(0);
	}

	public Set<String> findLogins(Map<String, ?> attributes) throws PortalException {

		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();
		sql.append("SELECT ");
		sql.append(getColumnName(_userLoginAttribute));
		sql.append(" FROM ");
		sql.append(_userTable);
		appendAttributesRestriction(attributes, sql, args);

		return new HashSet<String>(DataSourceUtil.createSimpleJdbcTemplate(_dataSource).query(sql.toString(),
				new ParameterizedRowMapper<String>() {
			@Override
			public String mapRow(ResultSet row, int num) throws SQLException {
				return row.getString(1);
			}},
			args.toArray()));
	}

	public Set<String> fetchMembers(String group) throws PortalException {
		StringBuffer sql = new StringBuffer();
		List<Object> args = new ArrayList<Object>();
		sql.append("SELECT ");
		sql.append(getColumnName(_userLoginAttribute));
		sql.append(" FROM ");
		sql.append(_membershipTable);
		sql.append(" WHERE ");
		sql.append(_membershipGroupColumn);
		sql.append("=?");
		args.add(group);
		return new HashSet<String>(DataSourceUtil.createSimpleJdbcTemplate(_dataSource).query(sql.toString(),
				new ParameterizedRowMapper<String>() {
			@Override
			public String mapRow(ResultSet row, int num) throws SQLException {
				return row.getString(1);
			}},
			args.toArray()));
	}

	protected void appendAttributesRestriction(Map<String, ?> attributes, StringBuffer sql) {
		appendAttributesRestriction(attributes, sql, null);
	}

	/**
	 * Appends a WHERE clause for the given attributes. If args is not null,
	 * values are bound as statement parameters and collected in args;
	 * otherwise they are inlined as quoted literals.
	 */
	private void appendAttributesRestriction(Map<String, ?> attributes, StringBuffer sql, List<Object> args) {
		boolean where = false;

		Iterator<String> i = attributes.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			String column = getColumnName(key);
			if (column == null) continue;

			if (! where) {
				sql.append(" WHERE ");
				where = true;
			}
			sql.append(column);
			String value = getStorableValue(attributes, key);
			if (value == null) {
				sql.append(" IS NULL");
			}
			else {
				sql.append("=");
				if (args == null) {
					sql.append(quoteValue(value));
				}
				else {
					sql.append("?");
					args.add(value);
				}
			}
			if (i.hasNext()) sql.append(" AND ");
		}
	}

	protected String storablePassword(String password) {
		return password;
	}

	protected String normalizeLogin(String login) {
		return login == null ? null : login.toLowerCase();
	}
}

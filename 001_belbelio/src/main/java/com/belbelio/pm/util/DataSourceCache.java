/*
 * Resolves a configured list of JNDI names once, when Spring calls afterPropertiesSet, and keeps
 * the resulting DataSource objects in a map keyed by JNDI name. setJndiNames must be called before
 * that callback. After it, getDataSource answers from the map without further JNDI lookups. Names
 * that cannot be looked up, or that are bound to something other than a DataSource, are logged and
 * left out of the map.
 */
package com.belbelio.pm.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class DataSourceCache implements InitializingBean {

  private static Logger _log = Logger.getLogger(DataSourceCache.class);

  private Map _cache = null;

  private List _jndiNames = null;


  public void setJndiNames(List jndiNames) {
    _jndiNames = jndiNames;
    _log.debug("jndi names: " + _jndiNames);
  }

  /**
   * Throws IllegalStateException when no names were set. A NamingException from creating the
   * InitialContext propagates and leaves the cache uninitialized.
   */
  public void afterPropertiesSet() throws NamingException {
    if (_jndiNames == null) {
      throw new IllegalStateException("jndi names have not been yet");
    }
    _cache = fetchDataSources(_jndiNames);
    _log.info("initialized. cache: " + _cache);
  }

  public DataSource getDataSource(String id) {
    if (_cache == null) {
      throw new IllegalStateException("cache has not been initialized");
    }
    // Returns null for an id that was not configured or whose lookup failed.
    return (DataSource) _cache.get(id);
  }

  private static Map fetchDataSources(List jndiNames) throws NamingException {
    Map result = new HashMap();
    InitialContext ctx = new InitialContext();
    for (Iterator i = jndiNames.iterator(); i.hasNext();) {
      String name = (String) i.next();
      DataSource dataSource = fetchDataSource(ctx, name);
      if (dataSource != null) {
        result.put(name, dataSource);
      }
    }
    return result;
  }

  private static DataSource fetchDataSource(InitialContext ctx, String name) {
    DataSource result = null;
    try {
      result = (DataSource) ctx.lookup(name);
    } catch (ClassCastException e) {
      _log.error("no data source with name: " + name);
    } catch (NamingException e) {
      _log.error("invalid jndi name: " + name);
    }
    return result;
  }
}

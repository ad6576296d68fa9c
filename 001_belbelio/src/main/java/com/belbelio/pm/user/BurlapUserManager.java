/*
 * Fetches users from a remote service through a Burlap proxy, optionally checking a password on
 * the remote side. afterPropertiesSet builds the proxy factory with the bind credentials and must
 * run before any remote fetch. Each remote fetch creates a fresh proxy for the configured URL.
 * Failures are mapped to AuthenticationException or PortalException.
 */
package com.belbelio.pm.user;

import com.caucho.burlap.client.BurlapProxyFactory;
import com.caucho.burlap.client.BurlapRuntimeException;
import com.belbelio.pm.PortalException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * A remote manager for users. The remote interface is Burlap.
 */
public class BurlapUserManager implements UserManager, InitializingBean {
	protected final Log _log = LogFactory.getLog(getClass());
	private String _burlapURL;
	private String _bindLogin;
	private String _bindPassword;
	private BurlapProxyFactory _factory;

	public void setBurlapURL(String burlapURL) {
		_burlapURL = burlapURL;
	}

	public void setBindLogin(String bindLogin) {
		_bindLogin = bindLogin;
	}

	public void setBindPassword(String bindPassword) {
		_bindPassword = bindPassword;
	}

	public void afterPropertiesSet() {
		this._factory = new BurlapProxyFactory();
		this._factory.setUser(_bindLogin);
		this._factory.setPassword(_bindPassword);
	}

	@Override
	public User fetchUser(String login) throws AuthenticationException,
			PortalException {
		_log.debug("fetch user: " + login);
		try {
			return getRemoteService()
					.fetchUser(login);
		} catch (Throwable t) {
			rethrowRemoteException(t);
		}
		return null; // unreachable
	}

	@Override
	public Set<User> fetchUsers(Map<String, ?> attributes)
			throws PortalException {
		throw new UnsupportedOperationException(
				"fetch users by attributes is not supported");
	}

	@Override
	public User fetchUser(String login, String password)
			throws AuthenticationException, PortalException {
		_log.debug("fetch user " + login + " with password");
		try {
			return getRemoteService()
					.authenticateAndFetchUser(login, password);
		} catch (Throwable t) {
			rethrowRemoteException(t);
		}
		return null; // unreachable
	}

	/**
	 * Always throws, which is why callers end with an unreachable return. A PortalException passes
	 * through unchanged, an underlying IOException becomes an AuthenticationException, and
	 * anything else is wrapped in a PortalException. For example, a BurlapRuntimeException whose
	 * root cause is an IOException is reported as an invalid authentication response.
	 */
	protected static void rethrowRemoteException(Throwable t)
			throws AuthenticationException, PortalException {
		if (t instanceof PortalException)
			throw (PortalException) t;
		Throwable cause = getCause(t);
		if (cause instanceof IOException)
			throw new AuthenticationException(
					"Invalid authentication response", cause);
		throw new PortalException(t);
	}

	/**
	 * Unwraps one level: a dynamic proxy reports undeclared checked exceptions as
	 * UndeclaredThrowableException, and Burlap exposes its wrapped failure as the root cause.
	 */
	private static Throwable getCause(Throwable t) {
		if (t instanceof UndeclaredThrowableException)
			return ((UndeclaredThrowableException) t).getCause();
		if (t instanceof BurlapRuntimeException)
			return ((BurlapRuntimeException) t).getRootCause();
		return t.getCause();
	}

	private BurlapUserManagerService getRemoteService() throws PortalException {
		return (BurlapUserManagerService) getRemoteService(BurlapUserManagerService.class);
	}

	protected Object getRemoteService(Class<?> clazz) throws PortalException {
		try {
			// A configured URL that cannot be parsed raises MalformedURLException here, which is
			// rethrown as a PortalException.
			return _factory.create(clazz, _burlapURL);
		} catch (MalformedURLException e) {
			throw new PortalException(e);
		}
	}
}

/*
 * Authorizes an HTTP request by checking the client's address against each permission string that
 * has an IP range prefix; the first range that contains the address grants access.
 */
package com.belbelio.pm.user;

import com.belbelio.pm.util.IpRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class IpRangeAuthorizer implements Authorizer {

	public boolean isAuthorized(HttpServletRequest request, Set permissions) {

		// A null or empty permission set means no restriction, so every client passes.
		if (permissions == null || permissions.isEmpty()) {
			return true;
		}

		InetAddress remoteIp = getRemoteIp(request);

		for (Iterator i = permissions.iterator(); i.hasNext(); ) {
			String p = (String) i.next();
			// Strings without a range prefix are skipped, so a set holding only those denies
			// everyone.
			if (IpRange.hasRangePrefix(p)) {
				IpRange range = IpRange.fromString(p);
				if (range.contains(remoteIp)) {
					return true;
				}
			}
		}
		return false;
	}

	private InetAddress getRemoteIp(HttpServletRequest request) {
		try {
			return InetAddress.getByName(request.getRemoteAddr());
		} catch (UnknownHostException e) {
			throw new RuntimeException("cannot get ip address of remote user from request", e);
		}
	}

}

package com.belbelio.pm.user;

import java.util.Set;

/**
 * Interface for mapping user attributes.
 */
public interface AttributeMapper {
	/**
	 * Return the attribute with the given name of the given user.
	 * 
	 * @param user
	 *            the user
	 * @param name
	 *            the attribute name
	 * @return the attribute or <code>null</code>
	 */
	public String getAttribute(User user, String name);

	/** Return the set of attribute names this mapper can handle. */
	public Set<String> getAttributeNames();
}

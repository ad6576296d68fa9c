package com.belbelio.playland;

import com.belbelio.pm.PortalException;
import com.belbelio.pm.user.AuthenticationException;
import com.belbelio.pm.user.MutableUserDirectory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Speichert Objekte in der Registry.
 */
public class FilesystemUserDirectory
    implements MutableUserDirectory, InitializingBean {
  private static Log _log = LogFactory.getLog(FilesystemUserDirectory.class);

  private static final String ATTRIBUTES_NODE = "attributes";

  private static final String GROUPS_NODE = "groups";
  private String _name;

  /** {@see #setGroups(Set)} */

  private Set _groups;

  /** {@see #setAttributeNames(Set)} */

  private Set _attributeNames;

  private String _passwordAttributeName;

  private Preferences _preferences;

  /**
   * Setzt den Namen, unter dem dieses Modul in der Registry gespeichert wird.
   */
  public void setName(final String name) {
    _name = name;
  }

  /**
   * Jeder Login kann nur die hier angegebenen Attributen haben.
   */
  public final void setAttributeNames(final Set attributeNames) {
    _attributeNames = Collections.unmodifiableSet(attributeNames);
  }

  /**
   * Jeder Login kann nur Mitglied in den hier angegebenen Gruppen sein.
   */
  public final void setGroups(final Set groups) {
    _groups = Collections.unmodifiableSet(groups);
  }

  /**
   * Gibt den Namen des Passwort-Attributs an. Wenn nicht gesetzt, können alle
   * Logins ohne Passwort-Angabe authentifiziert werden.
   */
  public final void setPasswordAttributeName(final String passwordAttributeName) {
    _passwordAttributeName = passwordAttributeName;
  }

  /**
   * Wird von Spring aufgerufen, um zu prüfen, ob die Beans richtig konfiguriert sind.
   */
  public void afterPropertiesSet() throws IllegalStateException, BackingStoreException  {
    if (_name == null) {
      throw new IllegalStateException("missing property: name");
    }
    if (_attributeNames == null) {
      throw new IllegalStateException("missing property: attributeNames");
    }
    if (_groups == null) {
      throw new IllegalStateException("missing property: groups");
    }
    initialize();
  }

  /**
   * Löscht alle Objekte und Attribute.
   */
  public synchronized void reset() throws BackingStoreException {
    _preferences.removeNode();
    initialize();
  }

  /**
   * Liefert die Namen der Attribute, die durch diese Komponente verwaltet werden.
   *
   * @return man darf die zurückgelieferte Menge nicht verändern
   */
  public final Set getAttributeNames() {
    return _attributeNames;
  }

  /** Authentifiziert Benutzer */
  public synchronized void authenticate(final String login, final String password)
      throws AuthenticationException, PortalException {
    _log.debug("authenticate: " + login);
    try {
      if (!existsLogin(login)) {
        throw new AuthenticationException("login does not exist: " + login);
      }
      if (_passwordAttributeName != null) {
        Map attributes = fetchAttributes(login);
        String realPassword = (String) attributes.get(_passwordAttributeName);
        if (!password.equals(realPassword)) {
          throw new AuthenticationException("invalid password for login: " + login);
        }
      }
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /** Liefert alle Gruppen eines Loginnamens. */
  @SuppressWarnings("unchecked")
  public synchronized Set fetchGroups(final String login) throws PortalException {
    try {
      if (!existsLogin(login)) {
        return null;
      }
      return asSet(_preferences.node(login).node(GROUPS_NODE).keys());
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /** Liefert alle Loginnamen, die Mitglied der Gruppe sind. */
  @SuppressWarnings("unchecked")
  public synchronized Set fetchMembers(final String group) throws PortalException {
    try {
      Set result = new HashSet();
      String[] logins = _preferences.childrenNames();
      for (int i = 0; i < logins.length; i++) {
        if (_preferences.node(logins[i]).node(GROUPS_NODE).get(group, null) != null) {
          result.add(logins[i]);
        }
      }
      return result;
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /** Liefert alle Attribute eines Loginnamens. */
  public synchronized Map fetchAttributes(final String login) throws PortalException {
    try {
      if (!existsLogin(login)) {
        return null;
      }
      Map result = new HashMap();
      Preferences attributesNode = _preferences.node(login).node(ATTRIBUTES_NODE);
      for (Iterator i = _attributeNames.iterator(); i.hasNext();) {
        String name = (String) i.next();
        result.put(name, attributesNode.get(name, null));
      }
      return result;
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /**
   * Sucht nach Objekt(en), deren Attribute die in der Map angegebenen Regeln erfüllen.
   * Die Suchoperatoren <b>und</b> zwischen den Map-Elementen.
   *
   * @return Menge von Loginnamen (Strings)
   */
  @SuppressWarnings("unchecked")
  public synchronized Set findLogins(final Map wantedAttributes) throws PortalException {
    try {
      Set result = new HashSet();

      Set wantedEntries = wantedAttributes.entrySet();
      String[] logins = _preferences.childrenNames();
      for (int i = 0; i < logins.length; i++) {
        Set loginEntries = fetchAttributes(logins[i]).entrySet();
        if (loginEntries.containsAll(wantedEntries)) {
          result.add(logins[i]);
        }
      }
      return result;
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /**
   * Anlegen eines neuen Objekts.
   *
   * @param login eindeutiger Loginname
   * @param attributes Attribute des Benutzers
   *
   * @throws PortalException bei Datenbankproblemen
   */
  public synchronized void createUser(final String login, final Map attributes)
      throws PortalException {
    try {
      if (existsLogin(login)) {
        throw new IllegalArgumentException("login already exists: " + login);
      }
      assertValidAttributeNames(attributes);
      _log.debug("creating user: " + login);
      storeAttributes(login, attributes);
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /**
   * Ändert die Attribute eines Bentuzers
   *
   * @throws PortalException bei Datenbankproblemen
   * @throws IllegalArgumentException bei Unzulässigen Attributnamen oder fehlendem Benutzer
   */
  public synchronized void updateAttributes(final String login, final Map attributes)
      throws PortalException {
    try {
      assertLoginExists(login);
      assertValidAttributeNames(attributes);

      storeAttributes(login, attributes);
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /**
   * Ändert die Berechtigungen eines Benutzers.
   *
   * @param login Loginname
   * @param groups Menge von Berechtigungsnamen (Strings)
   *
   * @throws PortalException bei Datenbankproblemen
   * @throws IllegalArgumentException bei nicht verfügbaren Berechtigungen oder fehlendem Benutzer
   */
  public synchronized void updateGroups(final String login, final Set groups)
      throws PortalException {
    try {
      assertLoginExists(login);
      assertValidGroups(groups);

      storeGroups(login, groups);
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /**
   * Löscht ein vorhandenes Objekt.
   *
   * @param login eindeutiger Loginname
   *
   * @throws PortalException bei Datenbankproblemen
   * @throws IllegalArgumentException bei fehlendem Benutzer
   */
  public synchronized void deleteUser(final String login) throws PortalException {
    _log.debug("deleting user: " + login);
    try {
      assertLoginExists(login);

      Preferences userNode = _preferences.node(login);
      userNode.removeNode();

      _preferences.flush();
    }
    catch (BackingStoreException e) {
      throw new PortalException(e);
    }
  }

  /**
   * Initialisiert dieses Objekt.
   * Erstellt den Knoten im Preference-Wald, falls er noch nicht da ist.
   */
  protected void initialize() throws BackingStoreException {
    _preferences = Preferences.userNodeForPackage(FilesystemUserDirectory.class).node(_name);
    _preferences.flush();
    _log.info("initialized. name: " + _name);
  }

  /**
   * Speichert die Attribute eines Benutzers im Preference-Wald.
   * Falls der Login-Name noch nicht vorhanden ist, wird er angelegt.
   */
  protected void storeAttributes(final String login, final Map attributes)
      throws BackingStoreException {
    _log.debug("storing attributes: login=" + login + ", attributes=" + attributes.keySet());

    Preferences userNode = _preferences.node(login);
    Preferences attributesNode = userNode.node(ATTRIBUTES_NODE);
    attributesNode.clear();
    for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
      String name = (String) i.next();
      String value = (String) attributes.get(name);
      if (value != null) {
        attributesNode.put(name, value);
      }
    }

    _preferences.flush();
  }

  /**
   * Speichert die Gruppen eines Benutzers im Preference-Wald.
   */
  protected void storeGroups(final String login, final Set groups)
      throws BackingStoreException {
    _log.debug("storing groups: login=" + login + ", groups=" + groups);

    Preferences userNode = _preferences.node(login);
    Preferences groupsNode = userNode.node(GROUPS_NODE);
    groupsNode.clear();
    for (Iterator i = groups.iterator(); i.hasNext();) {
      String group = (String) i.next();
      groupsNode.put(group, group);
    }

    _preferences.flush();
  }

  /**
   * Echt innefizient ;-)
   */
  private void assertValidAttributeNames(final Map attributes) {
    Set illegalNames = new HashSet(attributes.keySet());
    illegalNames.removeAll(_attributeNames);
    if (!illegalNames.isEmpty()) {
      throw new IllegalArgumentException("illegal attribute names: " + illegalNames);
    }
  }

  /**
   * Echt innefizient ;-)
   */
  private void assertValidGroups(final Set groups) {
    Set illegalGroups = new HashSet(groups);
    illegalGroups.removeAll(_groups);
    if (!illegalGroups.isEmpty()) {
      throw new IllegalArgumentException("illegal groups: " + illegalGroups);
    }
  }

  private void assertLoginExists(final String login) throws BackingStoreException {
    if (!existsLogin(login)) {
      throw new IllegalArgumentException("unknown login: " + login);
    }
  }

  private boolean existsLogin(final String login) throws BackingStoreException {
    return _preferences.nodeExists(login);
  }

  private static Set asSet(final String[] values) {
    return new HashSet(Arrays.asList(values));
  }
}

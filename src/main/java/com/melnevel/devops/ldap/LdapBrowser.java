/*
 * Checks user accounts against an LDAP directory with the ldaptive library, binding as a query
 * account on every connection. Each operation builds a fresh ConnectionConfig from the shared
 * static PropertiesReader and from the query user and password held by the instance, so those two
 * setters must be called before any lookup or login. isAccountPresent and authenticate both find
 * the user through serchLDAPUser. authenticate then narrows a DN resolver to the parent DN of that
 * entry and binds as the user with the given password.
 */
package com.melnevel.devops.ldap;

import java.io.IOException;
import java.util.Arrays;

import org.ldaptive.BindConnectionInitializer;
import org.ldaptive.Connection;
import org.ldaptive.ConnectionConfig;
import org.ldaptive.ConnectionFactory;
import org.ldaptive.Credential;
import org.ldaptive.DefaultConnectionFactory;
import org.ldaptive.LdapAttribute;
import org.ldaptive.LdapEntry;
import org.ldaptive.LdapException;
import org.ldaptive.SearchExecutor;
import org.ldaptive.SearchFilter;
import org.ldaptive.SearchResult;
import org.ldaptive.auth.AuthenticationRequest;
import org.ldaptive.auth.AuthenticationResponse;
import org.ldaptive.auth.Authenticator;
import org.ldaptive.auth.BindAuthenticationHandler;
import org.ldaptive.auth.SearchDnResolver;
import org.slf4j.LoggerFactory;

public class LdapBrowser {

    /**
     * Loaded once by the static block below. If loading throws IOException, the class fails to
     * load with that exception as the cause.
     */
    public static PropertiesReader propertiesReader;

    static {
        try {
            propertiesReader = new PropertiesReader();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Query account name and password, set by the caller and read each time getConnectionConfig
     * builds the bind DN and credential.
     */
    private String ldapQueryUser;
    private String ldapQueryPassword;

    /**
     * Returns true when a bind as the user succeeds. The user entry is found first, its value of
     * the configured keyword attribute becomes the login name, and the parent DN of the entry
     * becomes the search base for DN resolution. The Authenticator then resolves the DN under that
     * base with keyword={user} and binds with the password. A failed bind logs the response
     * message and returns false, and an LdapException is rethrown wrapped in a RuntimeException.
     */
    public boolean authenticate(String email, String password) {

        Authenticator auth = null;
        try {

            ConnectionConfig connConfig = getConnectionConfig();
            SearchDnResolver dnResolver = new SearchDnResolver(new DefaultConnectionFactory(connConfig));

            String uid = email;
            if (! "mail".equalsIgnoreCase(propertiesReader.getUidQueryKeyword())) {
                uid = email.split("@")[0];
            }

            // Stays empty when no entry is found or the entry lacks the keyword attribute; the
            // resolver's base DN is then not set here and the request carries the empty name.
            String sAMAccountName = "";
            LdapEntry ldapEntry = serchLDAPUser(uid, connConfig);

            if (ldapEntry != null) {
                String userDn = ldapEntry.getDn();
                System.out.println("LDAP ENTRY DN: " + userDn);
                LdapAttribute sAMAccountNameAttribute = ldapEntry.getAttribute(propertiesReader.getUidQueryKeyword());
                if (sAMAccountNameAttribute != null) {
                    sAMAccountName = sAMAccountNameAttribute.getStringValue();
                    System.out.println(propertiesReader.getUidQueryKeyword() + ": " + sAMAccountName);
                    // drops the first RDN of the entry DN, keeps the parent DN
                    // splits only at commas after an even number of backslashes, so that an escaped
                    // comma stays inside its RDN value
                    String[] userDNs = userDn.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,16}),");
                    // For "cn=jdoe,ou=people,dc=x" this yields "ou=people, dc=x". Arrays.toString
                    // joins with ", " and so adds a space after each comma.
                    String[] removedFirstElement = Arrays.copyOfRange(userDNs, 1, userDNs.length);
                    userDn = Arrays.toString(removedFirstElement).replace("[", "").replace("]", "");
                    dnResolver.setBaseDn(userDn);
                    System.out.println("USER DN: " + userDn);
                }
            }

            // The keyword setting replaces this default whenever it is set; the resolver fills
            // {user} with the request's user name.
            String userFilter = "sAMAccountName={user}"; // Active Directory attribute as fallback
            if (propertiesReader.getUidQueryKeyword() != null) {
                userFilter = propertiesReader.getUidQueryKeyword() + "={user}";
            }
            System.out.println("USER FILTER: " + userFilter);
            dnResolver.setUserFilter(userFilter);

            BindAuthenticationHandler authHandler = new BindAuthenticationHandler(
                    new DefaultConnectionFactory(connConfig));
            auth = new Authenticator(dnResolver, authHandler);

            AuthenticationRequest request = new AuthenticationRequest(sAMAccountName, new Credential(password));

            AuthenticationResponse response = auth.authenticate(request);

            if (response.getResult()) {
                return true;
            } else {
                LoggerFactory.getLogger(getClass()).warn(response.getMessage());
            }
            return false;
        } catch (LdapException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds a config for the configured address with the StartTLS and SSL flags and a bind
     * initializer, so every connection made from it first binds as the query account. With
     * addQueryingUserToCn true the bind DN is cn=<query user>,<baseDn>: admin and
     * dc=example,dc=com give cn=admin,dc=example,dc=com. Otherwise baseDn itself is used as the
     * bind DN.
     */
    private ConnectionConfig getConnectionConfig() {
        ConnectionConfig connConfig = new ConnectionConfig(propertiesReader.getLdapAddress());
        connConfig.setUseStartTLS(propertiesReader.getUseStartTls());
        connConfig.setUseSSL(propertiesReader.getUseSsl());
        String queryDn;
        if (propertiesReader.getAddQueryingUserToCn()) {
            queryDn = "cn=" + ldapQueryUser + "," + propertiesReader.getBaseDn();
        } else {
            queryDn = propertiesReader.getBaseDn();
        }
        connConfig.setConnectionInitializer(
                new BindConnectionInitializer(queryDn, new Credential(ldapQueryPassword)));
        return connConfig;
    }

    /**
     * Creates connection using connection config
     */
    public Connection openConnection() throws LdapException {
        // The returned connection is already open and belongs to the caller, who must close it.
        ConnectionConfig config = getConnectionConfig();
        Connection conn = DefaultConnectionFactory.getConnection(config);
        conn.open();
        return conn;
    }

    /**
     * Checks if the user uid or email is present on LDAP
     */
    public boolean isAccountPresent(String idOrEmail) throws LdapException {
        ConnectionConfig connConfig = getConnectionConfig();
        if (serchLDAPUser(idOrEmail, connConfig) != null) {
            return true;
        }
        return false;
    }

    /**
     * Searches under the configured userDn for keyword=<uid> and returns the matching entry or
     * null, logging found or not found with the raw input. Each call creates its own connection
     * factory from the given config.
     */
    private LdapEntry serchLDAPUser(String idOrEmail, ConnectionConfig connConfig) throws LdapException {
        LdapEntry entry = null;
        ConnectionFactory cf = new DefaultConnectionFactory(connConfig);

        SearchExecutor executor = new SearchExecutor();
        executor.setBaseDn(propertiesReader.getUserDn());

        // Same reduction as in authenticate: the domain part is dropped unless the keyword is
        // mail.
        String uid = idOrEmail;
        if (! "mail".equalsIgnoreCase(propertiesReader.getUidQueryKeyword())) {
            uid = idOrEmail.split("@")[0];
        }

        // uid is passed as a filter parameter so it gets escaped
        SearchFilter filter = new SearchFilter(propertiesReader.getUidQueryKeyword() + "={0}");
        filter.setParameter(0, uid);
        SearchResult result = executor.search(cf, filter)
                .getResult();
        entry = result.getEntry();

        if (entry != null) {
            LoggerFactory.getLogger(getClass()).info("**************user {} found**************", idOrEmail);
        } else {
            LoggerFactory.getLogger(getClass()).info("**************user {} NOT found**************", idOrEmail);
        }
        return entry;
    }

    public String getLdapQueryUser() {
        return ldapQueryUser;
    }

    public void setLdapQueryUser(String ldapQueryUser) {
        this.ldapQueryUser = ldapQueryUser;
    }

    public String getLdapQueryPassword() {
        return ldapQueryPassword;
    }

    public void setLdapQueryPassword(String ldapQueryPassword) {
        this.ldapQueryPassword = ldapQueryPassword;
    }

}

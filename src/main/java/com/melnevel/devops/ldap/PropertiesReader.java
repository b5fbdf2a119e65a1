/*
 * Loads the LDAP tool's settings once, in the constructor, from the file named by the system
 * property prop or else from config.properties at the classpath root, and copies each key into a
 * field. After that the fields no longer depend on the Properties object: setters change only the
 * fields, and setProperties reads nothing again. Getters return the values as loaded, with null
 * for absent string keys, which Main treats as a cue to prompt.
 */
package com.melnevel.devops.ldap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesReader {

    /**
     * Path from the system property prop, e.g. -Dprop=/etc/ldap/config.properties; null selects
     * the classpath resource.
     */
    String propPath;
    private Properties properties;
    /**
     * These initial values are overwritten in the constructor. getProperty returns null for an
     * absent key, so each string field ends up null, not empty, when its key is missing.
     */
    private String ldapAddress = "";
    private String baseDn = "";
    private String userDn = "";
    private String queryuser = "";
    private String querypasswd = "";
    /**
     * useSsl and useStartTls are reassigned on every load; addQueryingUserToCn keeps its default
     * of true unless its key is present.
     */
    private Boolean useSsl = false;
    private Boolean useStartTls = false;
    private Boolean addQueryingUserToCn = true;
    private String uidQueryKeyword = "";
    private String userToCheck = "";
    private String userToCheckPassword = "";

    public PropertiesReader() throws IOException {

        propPath = System.getProperty("prop");
        properties = new Properties();

        // getResourceAsStream yields null when the resource is absent, and Properties.load then
        // throws NullPointerException rather than IOException.
        if (propPath == null) {
            // falls back to config.properties on the classpath
            try (InputStream in = LdapBrowser.class.getResourceAsStream("/config.properties")) {
                properties.load(in);
            }
        } else {
            // A missing or unreadable file throws IOException out of the constructor;
            // try-with-resources closes the stream in either case.
            try (InputStream in = new FileInputStream(propPath)) {
                properties.load(in);
            }
        }

        ldapAddress = properties.getProperty("address");
        baseDn = properties.getProperty("baseDn");
        userDn = properties.getProperty("userDn");
        queryuser = properties.getProperty("queryuser");
        querypasswd = properties.getProperty("querypasswd");
        // Boolean.parseBoolean gives true only for true in any case; an absent key or a value such
        // as yes or 1 gives false.
        useSsl = Boolean.parseBoolean(properties.getProperty("useSsl"));
        // The presence check lets an absent key keep true, while a present key such as
        // addQueryingUserToCn=yes gives false.
        if (properties.getProperty("addQueryingUserToCn") != null) {
            addQueryingUserToCn = Boolean.parseBoolean(properties.getProperty("addQueryingUserToCn"));
        }
        useStartTls = Boolean.parseBoolean(properties.getProperty("useStartTls"));
        uidQueryKeyword = properties.getProperty("uidquerykeyword");
        userToCheck = properties.getProperty("userToCheck");
        userToCheckPassword = properties.getProperty("userToCheckPassword");

    }

    public String getUserToCheck() {
        return userToCheck;
    }

    public String getUserToCheckPassword() {
        return userToCheckPassword;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getLdapAddress() {
        return ldapAddress;
    }

    public void setLdapAddress(String ldapAddress) {
        this.ldapAddress = ldapAddress;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getQueryuser() {
        return queryuser;
    }

    public void setQueryuser(String queryuser) {
        this.queryuser = queryuser;
    }

    public String getQuerypasswd() {
        return querypasswd;
    }

    public void setQuerypasswd(String querypasswd) {
        this.querypasswd = querypasswd;
    }

    public Boolean getUseSsl() {
        return useSsl;
    }

    public void setUseSsl(Boolean useSsl) {
        this.useSsl = useSsl;
    }

    public Boolean getUseStartTls() {
        return useStartTls;
    }

    public void setUseStartTls(Boolean useStartTls) {
        this.useStartTls = useStartTls;
    }

    public String getUidQueryKeyword() {
        return uidQueryKeyword;
    }

    public void setUidQueryKeyword(String uidQueryKeyword) {
        this.uidQueryKeyword = uidQueryKeyword;
    }

    public Boolean getAddQueryingUserToCn() {
        return addQueryingUserToCn;
    }

    public void setAddQueryingUserToCn(Boolean addQueryingUserToCn) {
        this.addQueryingUserToCn = addQueryingUserToCn;
    }

}

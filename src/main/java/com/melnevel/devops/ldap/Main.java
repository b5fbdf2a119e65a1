/*
 * Runs an interactive command-line check of an LDAP setup. It logs the loaded settings, collects
 * the query account and a test user, checks that the query account can bind, and then looks up the
 * test user and tries a login as that user. Each credential comes from the properties unless it is
 * absent there or the first prompt is answered with text, in which case it is read from the
 * terminal. All four credentials are gathered before any connection is made, and the user lookup
 * and login run only if the bind check succeeded.
 */
package com.melnevel.devops.ldap;

import java.io.Console;
import java.util.Scanner;

import org.ldaptive.Connection;
import org.slf4j.LoggerFactory;

public class Main {

    // one Scanner for every prompt of a run, so that no prompt loses the lines buffered by another
    private static Scanner scanner;

    public static void main(String[] args) {

        LdapBrowser ldapBrowser = new LdapBrowser();
        Console console = System.console();
        scanner = new Scanner(System.in);

        // The settings were loaded when LdapBrowser was first used by the constructor call above,
        // and a failed load would already have ended the run there.
        PropertiesReader propertiesReader = LdapBrowser.propertiesReader;

        // Lists each setting with its current value; the two passwords are named but their values
        // are not logged.
        LoggerFactory.getLogger(Main.class).info("******** Properties dosyası Kullanımı **************");
        LoggerFactory.getLogger(Main.class)
                .info("1. address: LDAP Server adresi, ldap:// şeklinde başlayacak (veya ldaps://):  {}",
                        propertiesReader.getLdapAddress());
        LoggerFactory.getLogger(Main.class).info(
                "2. baseDN: Sorguyu yapmaya yetkili / admin veya sorgu kullanıcısının bulunduğu DN:  {}",
                propertiesReader.getBaseDn());
        LoggerFactory.getLogger(Main.class).info(
                "3. addQueryingUserToCn: Sorguyu yapmaya yetkili / admin veya sorgu kullanıcısının bulunduğu DN içerisine bu user in adi cn olarak eklenecek mi:  {}",
                propertiesReader.getAddQueryingUserToCn());
        LoggerFactory.getLogger(Main.class)
                .info("4. queryuser: Sorgu yapmak için kullanılacak (admin) kullanıcı adı {}",
                        propertiesReader.getQueryuser());
        LoggerFactory.getLogger(Main.class)
                .info("5. querypasswd: Sorgu yapmak için kullanılacak (admin) kullanıcı şifresi");
        LoggerFactory.getLogger(Main.class)
                .info("6. userDN: Sorgulanacak/Login yapacak kullanıcının bulunduğu DN: {}",
                        propertiesReader.getUserDn());
        LoggerFactory.getLogger(Main.class).info(
                "7. uidquerykeyword: Sorgulanacak/Login yapacak kullanıcının kullanıcı adının bulunduğu alan / property adı: {}",
                propertiesReader.getUidQueryKeyword());
        LoggerFactory.getLogger(Main.class)
                .info("8. userToCheck: Sorgulanacak/Login yapacak kullanıcı adı: {}",
                        propertiesReader.getUserToCheck());
        LoggerFactory.getLogger(Main.class).info("9. userToCheckPassword: Sorgulanacak/Login yapacak kullanıcı şifresi");
        LoggerFactory.getLogger(Main.class).info(
                "10. useSsl: SSL Kullanılacak mı - Eğer evet ise ve sertifika geçerli değil ise, sertifikalara eklenmesi lazım: {}",
                propertiesReader.getUseSsl());
        LoggerFactory.getLogger(Main.class).info("11. useStartTls: TLS Kullanılacak mı:0 {}",
                propertiesReader.getUseStartTls());
        LoggerFactory.getLogger(Main.class).info("*************************************************");

        String shouldBypassPropertiesFile = readVariable(console,
                "Properties içerisindeki kullanıcı adı şifreleri dikkate alsın mı ? (ENTER evet, herhangi tuş ve ENTER hayır) ", false);

        // An empty answer (pressing only Enter) or end of input leaves needsInput false and keeps
        // the credentials from the properties; typing n and Enter sets it true and every
        // credential is prompted for.
        boolean needsInput = false;
        if (shouldBypassPropertiesFile != null && shouldBypassPropertiesFile.length() > 0) {
            needsInput = true;
        }

        // Must run before openConnection and isAccountPresent, because getConnectionConfig reads
        // the query user and password from the browser on every call.
        String ldapAdminOrQueryUser = getLDAPAdminOrQueryingUser(console, ldapBrowser, needsInput);
        String ldapAdminOrQueryUserPassword = getLDAPAdminOrQueryingUserPassword(console, ldapBrowser, needsInput);
        ldapBrowser.setLdapQueryUser(ldapAdminOrQueryUser);
        ldapBrowser.setLdapQueryPassword(ldapAdminOrQueryUserPassword);

        // Set only when the connection opened; it gates the user lookup and login below.
        boolean connectionPerformed = false;

        // The test user's name and password are collected now, before the bind check, so all
        // prompts come first.
        String userName = getUserToQuery(console, ldapBrowser, needsInput);
        String password = getUserToQueryPassword(console, ldapBrowser, needsInput);

        try {
            LoggerFactory.getLogger(Main.class).info("Connection / Bağlantı kontrol ediliyor.");
            // Opening the connection runs the BindConnectionInitializer, so a failure here usually
            // means a wrong query user, password, address or TLS setting. The connection is closed
            // after the check.
            Connection connection = ldapBrowser.openConnection();
            // A connection that opened but reports itself closed is logged as shut down and leaves
            // connectionPerformed false.
            if (connection.isOpen()) {
                LoggerFactory.getLogger(Main.class).info("Connection/Bağlantı sağlandı.", ldapAdminOrQueryUser);
                LoggerFactory.getLogger(Main.class).info("Admin user {} is correct.", ldapAdminOrQueryUser);
                LoggerFactory.getLogger(Main.class).info("Admin password is correct.", ldapAdminOrQueryUser);
                LoggerFactory.getLogger(Main.class).info("Server address is correct.",
                        LdapBrowser.propertiesReader.getLdapAddress());
                LoggerFactory.getLogger(Main.class).info("TLS, SSL are correct.");
                LoggerFactory.getLogger(Main.class).info("BaseDN {} is correct.",
                        LdapBrowser.propertiesReader.getBaseDn());
                connectionPerformed = true;
            } else {
                LoggerFactory.getLogger(Main.class).error("Connection is shut down for {}", ldapAdminOrQueryUser);
            }
            connection.close();
        } catch (Exception e) {
            // Any exception from opening, checking or closing lands here; one thrown by close
            // comes after connectionPerformed was set, so the lookup still runs.
            LoggerFactory.getLogger(Main.class).error("Connection could not be established.");
            LoggerFactory.getLogger(Main.class).error("1. Admin Username can be wrong, check username.",
                    ldapAdminOrQueryUser);
            LoggerFactory.getLogger(Main.class).error("2. Admin password can be wrong, check password.",
                    ldapAdminOrQueryUser);
            LoggerFactory.getLogger(Main.class).error("3. Check baseDN {}", LdapBrowser.propertiesReader.getBaseDn());
            LoggerFactory.getLogger(Main.class).error("4. Check query keyword {} ",
                    LdapBrowser.propertiesReader.getUidQueryKeyword());
            LoggerFactory.getLogger(Main.class).error("5. Check SSL, TLS");
            LoggerFactory.getLogger(Main.class).error("6. Check server address and port",
                    LdapBrowser.propertiesReader.getLdapAddress());
            LoggerFactory.getLogger(Main.class).error("Exception details:", e);
        }

        // The lookup and the login each build their own connections from a fresh config.
        if (connectionPerformed) {
            boolean userFound = false;
            try {
                // userFound is assigned before authenticate runs, so the catch below can tell
                // which step threw.
                userFound = ldapBrowser.isAccountPresent(userName);
                if (userFound) {
                    LoggerFactory.getLogger(Main.class).info("User {} is found.", userName);
                    // authenticate wraps an LdapException in a RuntimeException, which the catch
                    // below also takes.
                    boolean authenticateOk = ldapBrowser.authenticate(userName, password);
                    if (authenticateOk) {
                        LoggerFactory.getLogger(Main.class).info("Account {} logged in.", userName);
                    } else {
                        LoggerFactory.getLogger(Main.class).error(
                                "Account {} could not log in, possible User password error.", userName);
                    }
                } else {
                    logNotFoundUser(userName, null, ldapBrowser);
                }
            } catch (Exception e) {
                // An exception from the lookup is reported as a not-found user, one from the login
                // as a failed login, with the exception attached to the log.
                if (userFound) {
                    LoggerFactory.getLogger(Main.class).error(
                            "Account {} could not log in, possible User password error.", userName, e);
                } else {
                    logNotFoundUser(userName, e, ldapBrowser);
                }

            }
        }

    }

    /**
     * Logs the not-found message with hints about userDn and the keyword; e is null when the
     * search returned no entry and holds the exception otherwise.
     */
    private static void logNotFoundUser(String userName, Exception e, LdapBrowser ldapBrowser) {
        LoggerFactory.getLogger(Main.class).error("User {} is NOT found.", userName);
        LoggerFactory.getLogger(Main.class).error("1. Username can be wrong, check username.", userName);
        LoggerFactory.getLogger(Main.class).error("2. Check userDn {}", LdapBrowser.propertiesReader.getUserDn());
        LoggerFactory.getLogger(Main.class).error("3. Check query keyword {} ",
                LdapBrowser.propertiesReader.getUidQueryKeyword());
        if (e != null) {
            LoggerFactory.getLogger(Main.class).error("Exception details:", e);
        }
    }

    /**
     * Reads the test user's password with hidden echo when the property is absent or input was
     * requested, and returns the property value otherwise. It may return null at end of input.
     */
    private static String getUserToQueryPassword(Console console, LdapBrowser ldapBrowser, boolean needsInput) {
        String userToQueryPassword;
        if (LdapBrowser.propertiesReader.getUserToCheckPassword() == null || needsInput) {
            userToQueryPassword = readVariable(console, "User To Login Password", true);
        } else {
            userToQueryPassword = LdapBrowser.propertiesReader.getUserToCheckPassword();
        }
        return userToQueryPassword;
    }

    /**
     * Same rule for the user name: it prompts when userToCheck is absent or input was requested
     * and uses the property otherwise.
     */
    private static String getUserToQuery(Console console, LdapBrowser ldapBrowser, boolean needsInput) {
        String userToQuery;
        if (LdapBrowser.propertiesReader.getUserToCheck() == null || needsInput) {
            userToQuery = readVariable(console, "User To Login", false);
        } else {
            userToQuery = LdapBrowser.propertiesReader.getUserToCheck();
        }
        return userToQuery;
    }

    /**
     * The query user name falls back to a prompt when queryuser is absent or input was requested.
     */
    private static String getLDAPAdminOrQueryingUser(Console console, LdapBrowser ldapBrowser, boolean needsInput) {
        String ldapQueryUser;
        if (LdapBrowser.propertiesReader.getQueryuser() == null || needsInput) {
            ldapQueryUser = readVariable(console, "LDAP Admin/Query User", false);
        } else {
            ldapQueryUser = LdapBrowser.propertiesReader.getQueryuser();
        }
        return ldapQueryUser;
    }

    /**
     * Likewise for querypasswd, prompting with hidden echo on a real console.
     */
    private static String getLDAPAdminOrQueryingUserPassword(Console console, LdapBrowser ldapBrowser,
                                                             boolean needsInput) {
        String ldapQueryPassword;
        if (LdapBrowser.propertiesReader.getQuerypasswd() == null || needsInput) {
            ldapQueryPassword = readVariable(console, "LDAP Admin/Query User Password", true);
        } else {
            ldapQueryPassword = LdapBrowser.propertiesReader.getQuerypasswd();
        }
        return ldapQueryPassword;
    }

    /**
     * Reads one line of input. Password echo is hidden only when a real Console exists.
     * Returns null at end of input.
     */
    private static String readVariable(Console console, String message, boolean password) {
        String result;
        if (console == null) {
            // no console available (e.g. inside an IDE): input is echoed
            System.out.print(message + ": ");
            // hasNextLine guards nextLine, which would throw NoSuchElementException at end of
            // input.
            result = scanner.hasNextLine() ? scanner.nextLine() : null;
        } else {
            if (password) {
                System.out.print(message + ": ");
                char[] passwordChars = console.readPassword();
                // A null array from readPassword at end of input is passed on as null.
                result = passwordChars == null ? null : new String(passwordChars);
            } else {
                // println moves the cursor to the next line for ordinary input, while the password
                // prompt keeps it on the prompt line.
                System.out.println(message + ": ");
                result = console.readLine();
            }
        }
        return result;
    }

}

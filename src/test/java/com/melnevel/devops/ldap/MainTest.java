/*
 * Starts one in-memory LDAP server for the whole class and, for each test, writes a changed copy
 * of config.properties whose address points at that server's port. The copy is loaded into the
 * static LdapBrowser.propertiesReader, canned answers are fed through System.in, and Main.main is
 * run. Each test then searches the text written to System.err. Because settings reads the listen
 * port, startServer must run before any test builds its settings.
 */
package com.melnevel.devops.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * Runs Main.main against an in-memory directory loaded from directory.ldif, with the shipped
 * config.properties changed per test and read through -Dprop, and checks what it logs.
 */
public class MainTest {

    /**
     * Shared by every test; created in startServer and shut down in stopServer.
     */
    private static InMemoryDirectoryServer server;

    /**
     * Gives each test fresh files, so settings files never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Entries in directory.ldif must sit under dc=example,dc=com or the import fails.
        server = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
        // The resource is turned into a File through its URI, so it must exist on disk rather than
        // inside a jar.
        server.importFromLDIF(true, new File(MainTest.class.getResource("/directory.ldif").toURI()));
        // No listen port is configured, so the server picks a free one, read back later through
        // getListenPort.
        server.startListening();
    }

    @AfterClass
    public static void stopServer() {
        server.shutDown(true);
    }

    /** Writes config.properties with the given key/value pairs changed (null drops the key). */
    private File settings(String... changes) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = MainTest.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        }
        // Set before the changes are applied, so a test could still override address through
        // changes.
        properties.setProperty("address", "ldap://localhost:" + server.getListenPort());
        // Changes come as key/value pairs, so the array must have even length; an odd count reads
        // past its end at changes[i + 1].
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) {
                properties.remove(changes[i]);
            } else {
                properties.setProperty(changes[i], changes[i + 1]);
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        return file;
    }

    private static PropertiesReader read(File file) throws Exception {
        // The PropertiesReader constructor finds its file through the prop system property. The
        // property is cleared in finally so the path does not reach later tests.
        System.setProperty("prop", file.getPath());
        try {
            return new PropertiesReader();
        } finally {
            System.clearProperty("prop");
        }
    }

    /** Runs the tool with the given settings and answers, and returns its log output. */
    private String run(String answers, String... changes) throws Exception {
        // The field is static, so this reader stays installed after the run until the next test
        // replaces it.
        LdapBrowser.propertiesReader = read(settings(changes));
        InputStream in = System.in;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        // Autoflush is on so every line is already in log when it is read.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setErr(err);
        }
        return log.toString("UTF-8");
    }

    @Test
    public void logsInWithTheShippedSettings() throws Exception {
        // The lone newline answers the first prompt and keeps the file's credentials; compare
        // typedCredentialsReplaceTheFileOnes, where x starts the prompts.
        String log = run("\n");
        assertTrue(log, log.contains("Admin user admin is correct."));
        assertTrue(log, log.contains("User jdoe is found."));
        assertTrue(log, log.contains("Account jdoe logged in."));
    }

    @Test
    public void wrongQueryPasswordStopsBeforeTheUserLookup() throws Exception {
        String log = run("\n", "querypasswd", "wrong");
        assertTrue(log, log.contains("Connection could not be established."));
        // Checking for found also rules out the NOT found message.
        assertFalse(log, log.contains("found"));
    }

    @Test
    public void unknownUserIsNotFound() throws Exception {
        String log = run("\n", "userToCheck", "nobody");
        assertTrue(log, log.contains("User nobody is NOT found."));
        assertFalse(log, log.contains("logged in"));
    }

    @Test
    public void wrongUserPasswordDoesNotLogIn() throws Exception {
        String log = run("\n", "userToCheckPassword", "wrong");
        assertTrue(log, log.contains("Account jdoe could not log in, possible User password error."));
    }

    @Test
    public void userWhoseFirstRdnHasAnEscapedCommaLogsIn() throws Exception {
        String log = run("\n", "userToCheck", "jane", "userToCheckPassword", "janesecret");
        assertTrue(log, log.contains("Account jane logged in."));
    }

    @Test
    public void mailKeywordTakesTheWholeAddressAndUidThePartBeforeTheAt() throws Exception {
        String log = run("\n", "uidquerykeyword", "mail", "userToCheck", "jdoe@example.com");
        assertTrue(log, log.contains("Account jdoe@example.com logged in."));
        // The second run keeps the shipped keyword, which takes only the part before the @.
        log = run("\n", "userToCheck", "jdoe@example.com");
        assertTrue(log, log.contains("Account jdoe@example.com logged in."));
    }

    @Test
    public void baseDnIsTheBindDnWhenTheQueryUserIsNotAdded() throws Exception {
        String log = run("\n", "addQueryingUserToCn", "false", "baseDn", "cn=admin,dc=example,dc=com",
                "queryuser", "ignored");
        assertTrue(log, log.contains("Account jdoe logged in."));
    }

    @Test
    public void typedCredentialsReplaceTheFileOnes() throws Exception {
        // The answers are, in order: x to type new credentials, admin user, admin password, user
        // to check, and that user's password.
        String log = run("x\nadmin\nadminsecret\nasmith\nasmithsecret\n");
        assertTrue(log, log.contains("Account asmith logged in."));
    }

    @Test
    public void onlyAMissingQueryPasswordIsAskedFor() throws Exception {
        // The null drops querypasswd, so the second input line supplies it.
        String log = run("\nadminsecret\n", "querypasswd", null);
        assertTrue(log, log.contains("Account jdoe logged in."));
    }

    @Test
    public void propFileIsReadAndAddQueryingUserToCnDefaultsToTrue() throws Exception {
        // Dropping addQueryingUserToCn lets the reader's default apply, which the assertion
        // expects to be true.
        PropertiesReader reader = read(settings("addQueryingUserToCn", null, "userToCheck", "asmith"));
        assertEquals("asmith", reader.getUserToCheck());
        assertTrue(reader.getAddQueryingUserToCn());
    }
}

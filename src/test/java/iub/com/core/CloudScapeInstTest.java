/*
 * These tests check an embedded Derby engine that decides who may open the DB database by looking
 * the user up in a separate ACL database. The one-time setup builds ACL from a script, shuts the
 * engine down, copies in the server settings and boots a fresh engine, so later logins go through
 * the configured authenticator. The tests then check that logins are granted or refused, that
 * passwords and access levels are copied into ACL properties, and how the ACLEX and DROPDB
 * connection attributes behave.
 */
package iub.com.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.derby.tools.ij;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// One class: CloudScapeInst keeps one static ACL connection per JVM
class CloudScapeInstTest {

	/**
	 * Shared by every test as derby.system.home, so the ACL and DB folders and derby.properties
	 * live here.
	 */
	@TempDir
	static Path home;

	static Connection acl;

	@BeforeAll
	static void startDerby() throws Exception {
		// Must be set before the first connection boots the engine, because Derby reads its home
		// folder at boot.
		System.setProperty("derby.system.home", home.toString());
		// as the README does: ACL first, then the server settings and a fresh engine
		try (InputStream script = CloudScapeInstTest.class.getResourceAsStream("/acl.sql");
			 Connection c = DriverManager.getConnection("jdbc:derby:ACL;create=true;user=user;password=CHANGE_ME")) {
			// runScript returns the number of failed statements, so 0 means the whole acl.sql
			// script ran.
			assertEquals(0, ij.runScript(c, script, "UTF-8", System.out, "UTF-8"));
		}
		// A full engine shutdown always ends in an exception, and XJ015 is the state Derby gives
		// for a successful one.
		assertEquals("XJ015", assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:derby:;shutdown=true")).getSQLState());
		try (InputStream props = CloudScapeInstTest.class.getResourceAsStream("/derby.properties")) {
			// Copied only after the shutdown, so that building ACL ran without these settings and
			// the next boot reads them.
			Files.copy(props, home.resolve("derby.properties"));
		}
		// Registers the driver again after the shutdown, so the next connection boots a fresh
		// engine.
		new EmbeddedDriver();
		acl = DriverManager.getConnection("jdbc:derby:ACL;user=user;password=CHANGE_ME");
		acl.createStatement().executeUpdate("insert into IUB.users values (1, 'alice', 'secret'), (2, 'dan', 'pw'), (3, 'carol', 'pw'), (4, 'erin', 'pw')");
		acl.createStatement().executeUpdate("insert into IUB.accesstype values (0, ''), (1, 'Full'), (2, 'Read')");
		acl.createStatement().executeUpdate("insert into IUB.role values (0, 0), (1, 1), (2, 2)");
		acl.createStatement().executeUpdate("insert into IUB.rights values (0, 0), (1, 1), (2, 2)");
		// Memberships pair user keys with group keys: alice with 1, dan with 2, erin with 0, and
		// carol with none.
		acl.createStatement().executeUpdate("insert into IUB.memberships values (1, 1), (2, 2), (4, 0)");
		// Creates DB once so later tests can connect to it, and the creating login must itself
		// pass the check.
		login("alice", "secret", ";create=true").close();
	}

	static Connection login(String user, String password, String attributes) throws SQLException {
		// The attributes are added as they are, so callers start them with a semicolon or pass an
		// empty string.
		return DriverManager.getConnection("jdbc:derby:DB;user=" + user + ";password=" + password + attributes);
	}

	static void assertRefused(String user, String password, String attributes) {
		// 08004 is the state Derby gives when it rejects a connection's credentials.
		assertEquals("08004", assertThrows(SQLException.class, () -> login(user, password, attributes)).getSQLState());
	}

	static String aclProperty(String key) throws SQLException {
		PreparedStatement get = acl.prepareStatement("values SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY(?)");
		get.setString(1, key);
		ResultSet rs = get.executeQuery();
		rs.next();
		return rs.getString(1);
	}

	@Test
	void grantsListedUsersWithAnAccessTypeOnly() throws Exception {
		login("alice", "secret", "").close();
		assertRefused("alice", "wrong", "");
		assertRefused("nobody", "secret", "");
		assertRefused("carol", "pw", "");
		// an access type the level lookup fails on
		assertRefused("erin", "pw", "");
		// A connection with no user or password is refused as well.
		assertEquals("08004", assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:derby:DB")).getSQLState());
	}

	// every login is checked on the one shared ACL connection
	@Test
	void grantsLoginsThatComeAtOnce() throws Exception {
		// Eight logins at the same moment all go through the one shared ACL connection.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (Future<Connection> granted : pool.invokeAll(Collections.nCopies(8, (Callable<Connection>) () -> login("alice", "secret", ""))))
			granted.get().close();
		pool.shutdown();
	}

	@Test
	void mirrorsPasswordAndAccessLevelIntoAcl() throws Exception {
		login("dan", "pw", "").close();
		// Derby stores unquoted user names in upper case, so dan becomes DAN.
		assertNotNull(aclProperty("derby.user.DAN"));
		// Word boundaries make DAN match only as a whole entry in the comma-separated list.
		assertTrue(aclProperty("derby.database.readOnlyAccessUsers").matches(".*\\bDAN\\b.*"));
		assertFalse(aclProperty("derby.database.fullAccessUsers").contains("DAN"));
		try (Connection readOnly = DriverManager.getConnection("jdbc:derby:ACL;user=dan;password=pw")) {
			// 25502 shows that the mirrored read-only level blocks dan from writing to ACL.
			assertEquals("25502", assertThrows(SQLException.class,
					() -> readOnly.createStatement().executeUpdate("delete from IUB.users")).getSQLState());
		}

		// Moves dan into group 1, so the next login must move him from the read-only list to the
		// full-access list.
		acl.createStatement().executeUpdate("update IUB.memberships set groupkey = 1 where userkey = 2");
		login("dan", "pw", "").close();
		assertTrue(aclProperty("derby.database.fullAccessUsers").matches(".*\\bDAN\\b.*"));
		assertFalse(aclProperty("derby.database.readOnlyAccessUsers").contains("DAN"));
	}

	@Test
	void runsAclexOnGrantedLoginsOnly() throws Exception {
		// A refused login must not run its ACLEX statements, so key 8 never appears in the query
		// below.
		assertRefused("alice", "wrong", ";ACLEX=insert_into_IUB.accesstype_values(8,'Refused')");
		// Two underscores separate statements and one underscore stands for a space, as the
		// expected rows 7 and 9 show.
		login("alice", "secret", ";ACLEX=insert_into_IUB.accesstype_values(7,'Extra')__insert_into_IUB.accesstype_values(9,'More')").close();
		ResultSet rs = acl.createStatement().executeQuery("select accesstypekey from IUB.accesstype where accesstypekey > 2 order by 1");
		assertTrue(rs.next());
		assertEquals(7, rs.getInt(1));
		assertTrue(rs.next());
		assertEquals(9, rs.getInt(1));
		assertFalse(rs.next());
	}

	@Test
	void dropdbDeletesTheFolderInsideTheHomeFolderOnly(@TempDir Path outside) throws Exception {
		Path dropped = home.resolve("dropped");
		Files.createDirectories(dropped.resolve("seg0"));
		Files.writeString(dropped.resolve("seg0").resolve("c10.dat"), "data");
		// A folder inside the home folder is deleted, but the same attribute leaves a folder
		// outside the home folder in place.
		login("alice", "secret", ";DROPDB=" + dropped).close();
		assertFalse(Files.exists(dropped));
		login("alice", "secret", ";DROPDB=" + outside).close();
		assertTrue(Files.exists(outside));
	}
}

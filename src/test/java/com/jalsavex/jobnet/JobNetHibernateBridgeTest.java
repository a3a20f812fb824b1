/*
 * Tests JobNetHibernateBridge, which reads jobnet-test.properties through the context class loader
 * and picks a Hibernate configuration file by a per-user key, or else by the default key. bridge()
 * writes the given properties into a fresh folder and makes that folder the only class path the
 * bridge can see. The values ":h2InMemory" and ":h2Temporary" make the bridge create a database
 * and configuration, and openAndClose checks that both have seven tables before it closes the
 * bridge.
 */
package com.jalsavex.jobnet;

import static org.junit.Assert.*;

import com.jalsavex.jobnet.classes.JobNetException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobNetHibernateBridgeTest {
	private static final String userKey = System.getProperty("user.name") + ".hibernateConfigurationFile";
	private static final String defaultKey = "default.hibernateConfigurationFile";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testConfigurationFile() throws IOException {
		// misread unless decoded as UTF-8, as the tests run with ISO-8859-1
		File file = folder.newFile("Prüfung.cfg.xml");
		File userFile = folder.newFile("user.cfg.xml");
		assertEquals(file, bridge(defaultKey + "=" + file).getHibernateConfigurationFile());
		assertEquals(userFile, bridge(defaultKey + "=" + file + "\n" + userKey + "=" + userFile).getHibernateConfigurationFile());
		// With neither key set, the error message must name both keys.
		String message = assertThrows(RuntimeException.class, () -> bridge("other=" + file)).getMessage();
		assertTrue(message, message.contains(userKey) && message.contains(defaultKey));
		// A directory given in place of a file is rejected with JobNetException.
		assertThrows(JobNetException.class, () -> bridge(defaultKey + "=" + folder.getRoot()));
		// null writes no properties file, so reading the file fails.
		assertEquals("Error reading properties file jobnet-test.properties",
				assertThrows(RuntimeException.class, () -> bridge(null)).getMessage());
	}

	@Test
	public void testH2InMemory() throws Exception {
		// After close the in-memory database is gone, so a new connection on the same URL sees an
		// empty PUBLIC schema.
		assertEquals(0, tables(openAndClose(":h2InMemory")));
	}

	@Test
	public void testH2Temporary() throws Exception {
		String url = property(openAndClose(":h2Temporary"), "url");
		// Removing the "jdbc:h2:" prefix from the URL leaves the database path, and close must
		// have deleted its parent, the temporary directory.
		assertFalse(new File(url.substring("jdbc:h2:".length())).getParentFile().exists());
	}

	/** Erzeugt eine Bridge, die properties (bei null keine Datei) als jobnet-test.properties liest.
	 */
	private JobNetHibernateBridge bridge(String properties) throws IOException {
		File classpath = folder.newFolder();
		if (properties != null) {
			Files.writeString(new File(classpath, "jobnet-test.properties").toPath(), properties);
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A null parent means this loader sees only the new folder and not the test class path, so
		// no other jobnet-test.properties can be found.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { classpath.toURI().toURL() }, null));
		try {
			return new JobNetHibernateBridge();
		}
		finally {
			// Restored even when the constructor throws, so later tests keep the usual loader.
			thread.setContextClassLoader(loader);
		}
	}

	/** Prüft die Datenbank zum Wert value, schliesst die Bridge und gibt die Konfiguration zurück.
	 */
	private String openAndClose(String value) throws Exception {
		JobNetHibernateBridge bridge = bridge(defaultKey + "=" + value);
		String configuration = Files.readString(bridge.getHibernateConfigurationFile().toPath());
		// Splitting yields one more part than there are matches, hence the minus one.
		assertEquals(7, configuration.split("<mapping class=").length - 1);
		// Counted while the bridge is still open, so its tables are still visible.
		assertEquals(7, tables(configuration));
		bridge.close();
		return configuration;
	}

	private static int tables(String configuration) throws SQLException {
		try (Connection connection = DriverManager.getConnection(property(configuration, "url"),
				property(configuration, "username"), property(configuration, "password"));
				ResultSet result = connection.createStatement().executeQuery(
						"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			// COUNT(*) always returns exactly one row.
			result.next();
			return result.getInt(1);
		}
	}

	private static String property(String configuration, String name) {
		String start = "connection." + name + "\">";
		// The value runs from just after the quote and bracket to the next '<'; for example,
		// connection.url">jdbc:h2:mem:jobnet</property> yields "jdbc:h2:mem:jobnet".
		int i = configuration.indexOf(start) + start.length();
		return configuration.substring(i, configuration.indexOf('<', i));
	}
}

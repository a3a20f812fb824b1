/*
 * Opens an H2 database over JDBC, builds its tables by running one SQL script per entity class
 * from the class path, and can write a Hibernate configuration for the same URL that lists those
 * classes as mappings. The ResourceList map feeds both steps: its keys become mapping classes and
 * its values are the script resources. connect() must run before close(), because close() uses the
 * connection that connect() stores.
 */
package com.jalsavex.testframework.h2;

import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.RunScript;

/** Verbindung zu einer H2 In-Memory Datenbank, die besteht, bis close() die Verbindung schliesst.
 */
public class H2InMemoryConnection {
	private final ResourceList resourceList;
	private final String url;
	/**
	 * Null until connect() runs; the open connection keeps the database and the tables the scripts
	 * created.
	 */
	private Connection connection = null;

	public H2InMemoryConnection(ResourceList resourceList) {
		// A named in-memory URL, so other connections on this URL within the JVM reach the same
		// database while this one stays open.
		this(resourceList, "jdbc:h2:mem:jobnet");
	}

	/**
	 * Protected so that subclasses can pass another H2 URL, such as a file-based one.
	 */
	protected H2InMemoryConnection(ResourceList resourceList, String url) {
		this.resourceList = resourceList;
		this.url = url;
	}

	/** Öffnet die Verbindung und führt die SQL-Skripte der ResourceList aus.
	 */
	public void connect() {
		try {
			// registered here, as the context class loader need not see the driver
			org.h2.Driver.load();
			this.connection = DriverManager.getConnection(this.url, "sa", "");
			// Scripts run in the map's iteration order, so a script that needs another table must
			// come after that table's script.
			for (String script : this.resourceList.getResources().values()) {
				// The leading slash makes the script path absolute on the class path, not relative
				// to this class's package.
				try (Reader reader = Resources.asCharSource(Resources.getResource(H2InMemoryConnection.class, "/" + script),
						StandardCharsets.UTF_8).openStream()) {
					// The reader is closed after each script, whether the script succeeds or
					// fails.
					RunScript.execute(this.connection, reader);
				}
			}
		}
		catch (SQLException | IOException e) {
			// SQL and read failures both become unchecked exceptions that name the URL, and
			// scripts already run stay applied.
			throw new RuntimeException("Error creating the H2 database " + this.url, e);
		}
	}

	/** Schreibt eine temporäre Hibernate-Konfigurationsdatei für diese Datenbank.
	 */
	public File createTemporaryHibernateConfiguration() {
		// URL and credentials match those of connect(), so Hibernate reaches the same database.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\""
				+ " \"http://www.hibernate.org/dtd/hibernate-configuration-3.0.dtd\">\n"
				+ "<hibernate-configuration>\n<session-factory>\n"
				+ "<property name=\"hibernate.connection.driver_class\">org.h2.Driver</property>\n"
				+ "<property name=\"hibernate.connection.url\">" + this.url + "</property>\n"
				+ "<property name=\"hibernate.connection.username\">sa</property>\n"
				+ "<property name=\"hibernate.connection.password\"></property>\n"
				+ "<property name=\"hibernate.dialect\">org.hibernate.dialect.H2Dialect</property>\n");
		// Each map key becomes one mapping entry.
		for (String entityClass : this.resourceList.getResources().keySet()) {
			xml.append("<mapping class=\"").append(entityClass).append("\"/>\n");
		}
		xml.append("</session-factory>\n</hibernate-configuration>\n");
		try {
			// Each call writes a new temporary file, which is removed at JVM exit rather than by
			// close().
			Path f = Files.createTempFile("hibernate", ".cfg.xml");
			f.toFile().deleteOnExit();
			return Files.writeString(f, xml).toFile();
		}
		catch (IOException e) {
			throw new RuntimeException("Error writing a hibernate configuration file", e);
		}
	}

	public void close() {
		try {
			this.connection.close();
		}
		catch (SQLException e) {
			throw new RuntimeException("Error closing the H2 database " + this.url, e);
		}
	}
}

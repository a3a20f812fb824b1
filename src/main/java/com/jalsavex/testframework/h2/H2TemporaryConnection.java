/*
 * Gives H2InMemoryConnection a file-based database inside a fresh temporary directory, so the data
 * is kept on disk instead of in memory. close() closes the connection first and then deletes the
 * whole directory.
 */
package com.jalsavex.testframework.h2;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Verbindung zu einer H2 Datenbank in einem neuen temporären Verzeichnis, das close() löscht.
 */
public class H2TemporaryConnection extends H2InMemoryConnection {
	private final Path directory;

	public H2TemporaryConnection(ResourceList resourceList) {
		// The directory must exist before super() runs, because the URL passed up has to name it.
		this(resourceList, createDirectory());
	}

	private H2TemporaryConnection(ResourceList resourceList, Path directory) {
		// The database files use the base name "jobnet" inside the new directory.
		super(resourceList, "jdbc:h2:" + directory.resolve("jobnet").toAbsolutePath());
		this.directory = directory;
	}

	private static Path createDirectory() {
		try {
			return Files.createTempDirectory("jobnet");
		}
		catch (IOException e) {
			throw new RuntimeException("Error creating a temporary folder", e);
		}
	}

	/** Schliesst die Verbindung und löscht das temporäre Verzeichnis.
	 */
	@Override
	public void close() {
		// Closing first releases H2's files, so the delete that follows can succeed.
		super.close();
		try {
			// ALLOW_INSECURE lets Guava delete the directory even on file systems without secure
			// directory streams.
			MoreFiles.deleteRecursively(this.directory, RecursiveDeleteOption.ALLOW_INSECURE);
		}
		catch (IOException e) {
			throw new RuntimeException("Error deleting the temporary folder " + this.directory, e);
		}
	}
}

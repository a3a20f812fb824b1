package com.jalsavex.jobnet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Beispiel: gibt Pfad und Inhalt der Hibernate-Konfigurationsdatei aus, die jobnet-test.properties nennt.
 */
public class JobNetHibernateBridgeExample {

	public static void main(String[] args) throws IOException {
		JobNetHibernateBridge bridge = new JobNetHibernateBridge();
		File file = bridge.getHibernateConfigurationFile();
		System.out.println(file.getAbsolutePath());
		System.out.println(Files.readString(file.toPath()));
		bridge.close();
	}
}

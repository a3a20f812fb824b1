package com.jalsavex.jobnet;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;
import com.jalsavex.jobnet.classes.JobNetException;
import com.jalsavex.testframework.h2.H2InMemoryConnection;
import com.jalsavex.testframework.h2.H2TemporaryConnection;
import com.jalsavex.testframework.h2.ResourceList;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Verbindung zwischen JobNet und Hibernate zur Datenbank
 *
 *  Über den Konstruktor wird die in jobnet-test.properties eingetragene Konfigurationsdatei übernommen.
 *  */
public class JobNetHibernateBridge {
/** Lokaler Pfad der Hibernate-Konfigurationsdatei (Oracle Datenbank)*/	
    public static final String ssLocalHibernateConfigOracle = "C:/sos/devel/scheduler/ncfast/com.jalsavex.jobnet/devuser.hibernate-oracle.cfg.xml";
/** Lokaler Pfad der Hibernate-Konfigurationsdatei (H2 Datenbank)*/
    public static final String ssLocalHibernateConfigH2 = "C:/sos/devel/scheduler/ncfast/com.jalsavex.jobnet/devuser.hibernate-h2.cfg.xml";
	private static final Logger logger = LoggerFactory.getLogger(JobNetHibernateBridge.class);
	private static final String propertyFilename = "jobnet-test.properties";
	private static final String hibernateProperty = ".hibernateConfigurationFile";
	/**
	 * The key is fixed once, at class load, from the JVM's user.name; for user "ci" it is
	 * "ci.hibernateConfigurationFile".
	 */
	private static final String userProperty = System.getProperty("user.name") + hibernateProperty;
	private static final String defaultProperty = "default" + hibernateProperty;
	private final File hibernateConfigurationFile;
	/**
	 * Maps each entity class name to its SQL script. ImmutableMap keeps this insertion order, and
	 * a repeated key makes build() throw during class initialisation.
	 */
	private static final Map<String, String> connectionMap = ImmutableMap.<String, String> builder().put(
			"com.jalsavex.jobnet.db.EventsDBItem", "scheduler_events.sql").put("com.jalsavex.jobnet.db.JobNetNodeDBItem", "scheduler_job_net_nodes.sql").put(
			"com.jalsavex.jobnet.db.JobNetPlanDBItem", "scheduler_job_net_plan.sql").put("com.jalsavex.jobnet.db.JobNetEdgesDBItem",
			"scheduler_job_net_edges.sql").put("com.jalsavex.jobnet.db.JobNetCmdHistoryDBItem", "scheduler_job_net_cmd_history.sql").put(
			"com.jalsavex.jobnet.db.JobNetHistoryDBItem", "scheduler_job_net_history.sql").put("com.jalsavex.jobnet.db.JobNetDBItem",
			"scheduler_job_net.sql").build();

    private H2InMemoryConnection inMemoryConnection = null;
    private H2TemporaryConnection temporaryConnection = null;

    /** Konstruktor.
     * 
     *  Liest die Konfigurationsdatei aus der benutzerspezifischen Eigenschaft oder, falls diese fehlt, aus der
     *  Default-Eigenschaft. ":h2InMemory" und ":h2Temporary" erzeugen eine H2 In-Memory bzw. temporäre Datenbank,
     *  andere Werte, die mit ":" beginnen, werden noch nicht unterstützt.
     *  
     */
	public JobNetHibernateBridge() {
		Properties p = loadPropertiesFile();
		// The per-user key takes precedence over the default key; the default is read only when
		// the user key is absent.
		String hibernateConfiguration = p.getProperty(userProperty);
		if (hibernateConfiguration == null) {
			hibernateConfiguration = p.getProperty(defaultProperty);
		}
		if (hibernateConfiguration == null) {
			throw new RuntimeException("Neither the property " + userProperty + " nor the property " + defaultProperty +
					" is defined in the property file " + propertyFilename);
		}
		File result = null;
		if (hibernateConfiguration.equals(":h2InMemory")) {
			result = setH2InMemoryHibernateConfigurationFile();
		}
		else if (hibernateConfiguration.equals(":h2Temporary")) {
			result = setH2TemporaryHibernateConfigurationFile();
		}
		else if (hibernateConfiguration.startsWith(":")) {
			logger.warn(hibernateConfiguration + " not implemented yet.");
		}
		else {
		    result = setHibernateConfigurationFile(hibernateConfiguration);
		}
		this.hibernateConfigurationFile = result;
		if (this.hibernateConfigurationFile != null) {
			logger.info("HibernateConfigurationFile " + this.hibernateConfigurationFile.getAbsolutePath() + " is used.");
		}
	}
    
    /** Lädt die Datei jobnet-test.properties aus dem Klassenpfad.
     */
	private Properties loadPropertiesFile() {
		Properties p = new Properties();
		try {
			URL url = Resources.getResource(propertyFilename);
			String text = Resources.toString(url, StandardCharsets.UTF_8);
			p.load(new StringReader(text));
		}
		catch (IOException | IllegalArgumentException e) {
			throw new RuntimeException("Error reading properties file " + propertyFilename);
		}
		return p;
	}
    
    /** Gibt hibernateConfigurationFile zurück.
    */
	public File getHibernateConfigurationFile() {
		return this.hibernateConfigurationFile;
	}

   /** Schliesst die Verbindungen zur In-Memory/Temporären Datenbank falls vorhanden.
   */
    public void close() {
        // Each connection is set only by its own private setter, so either field may be null here.
        if (this.inMemoryConnection != null) {
            this.inMemoryConnection.close();
        }
        if (this.temporaryConnection != null) {
            this.temporaryConnection.close();
        }
    }

    /** Gibt die Konfigurationsdatei zurück und wirft eine Exception, wenn die Datei nicht existiert.
     */
	private File setHibernateConfigurationFile(String fileName) {
		File f = new File(fileName);
		// isFile() is false for both missing paths and directories. A relative name is resolved
		// against the working directory.
		if (!f.isFile()) {
			throw new JobNetException("The hibernate configuration file " + f.getAbsolutePath() + " does not exist.");
		}
		return f;
	}

	/** Stellt eine Verbindung zu einer H2 In-Memory Datenbank her und erzeugt dafür eine temporäre Hibernate-Konfigurationsdatei.
	 */
    private File setH2InMemoryHibernateConfigurationFile() {
        // The connection is stored before connect() so that close() can still release it if a
        // later step throws.
        this.inMemoryConnection = new H2InMemoryConnection(new ResourceList(connectionMap));
        this.inMemoryConnection.connect();
        return this.inMemoryConnection.createTemporaryHibernateConfiguration();
    }

    /** Stellt eine Verbindung zu einer temporären H2 Datenbank her und erzeugt dafür eine temporäre Hibernate-Konfigurationsdatei.
    */
    private File setH2TemporaryHibernateConfigurationFile() {
        this.temporaryConnection = new H2TemporaryConnection(new ResourceList(connectionMap));
        this.temporaryConnection.connect();
        return this.temporaryConnection.createTemporaryHibernateConfiguration();
    }

}

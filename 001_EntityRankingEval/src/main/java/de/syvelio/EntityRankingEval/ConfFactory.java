/*
 * Loads a properties configuration from one fixed file name the first time it is asked for and
 * keeps it in a static field, so later calls get the same object.
 */
package de.syvelio.EntityRankingEval;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfFactory {
	final static Logger log = LoggerFactory.getLogger(ConfFactory.class);

    private static Configuration conf = null;
	public static final String CONFIG_FILE_NAME = "EntityRankingEval.conf";
	
	private ConfFactory() {
	}
	
	/**
	 * @return the configuration
	 */
	public static Configuration getConf() {
		// When loading failed, conf is still null, so each call tries the file again and may
		// return null.
		if (conf != null) return conf;
		
		try {
			conf = new PropertiesConfiguration(CONFIG_FILE_NAME);
		} catch (ConfigurationException e) {
			log.warn("Configuration file not found"); //File is optional
			log.warn(e.toString());			
		}
		if (conf != null && !conf.isEmpty()) log.info("Configuration file {} successfully loaded.", CONFIG_FILE_NAME);
		return conf;
	}

	public static String getConfigFileName() {
		return CONFIG_FILE_NAME;
	}

	
	
}

/*
 * Local-disk file helpers: a properties reader that reports failure as null, and the default byte
 * writer.
 */
package com.me.as.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASFileAccessUtil implements ASFileAccessAPI {

	private static final Logger LOGGER = Logger.getLogger(ASFileAccessUtil.class.getName());

	/**
	 * Returns null when the file can't be read.
	 */
	public static Properties readProperties(String filePath) {
		// try-with-resources closes the stream whether the load succeeds or throws.
		try (InputStream in = new FileInputStream(filePath)) {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Unable to read the properties file " + filePath, ex);
			return null;
		}
	}

	/**
	 * Creates the missing parent folders, then writes the file anew.
	 */
	@Override
	public void writeFile(String filePath, byte[] data) throws Exception {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Files.write with no options creates or truncates the file, so no longer, older content
		// remains after the new bytes.
		Files.write(file.toPath(), data);
	}
}

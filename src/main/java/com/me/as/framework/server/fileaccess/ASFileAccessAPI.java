/*
 * Abstraction for writing a byte array to a file path.
 */
package com.me.as.framework.server.fileaccess;

/**
 * The implementation is chosen by the AS_FILE_ACCESS_API_CLASS key through
 * ASApiFactoryProvider.getFileAccessAPI.
 */
public interface ASFileAccessAPI {
	void writeFile(String filePath, byte[] data) throws Exception;
}

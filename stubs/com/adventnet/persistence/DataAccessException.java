// Stand-in for the persistence library's DataAccessException, which cannot be had.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(Throwable cause) {
        super(cause);
    }
}

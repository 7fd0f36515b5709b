// Stand-in for the persistence library's QueryConstructionException, which cannot be had.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}

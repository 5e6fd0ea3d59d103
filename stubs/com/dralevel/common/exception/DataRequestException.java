/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.exception;

/**
 * A data request failed on the data collector's side.
 */
public class DataRequestException extends RuntimeException {

    public DataRequestException(long requestId, String cause) {
        super("Data request " + requestId + " failed: " + cause);
    }
}

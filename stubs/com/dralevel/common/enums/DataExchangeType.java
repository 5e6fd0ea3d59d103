/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.enums;

/**
 * Types of the messages exchanged with the data collector service.
 */
public enum DataExchangeType {
    DATA_CHUNK_REQUEST,
    DATA_RESPONSE_CHUNK,
    DATA_RESPONSE_HEAD,
    DATA_REQUEST_ERROR
}

/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.json.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the shared JSON mapper.
 */
public final class JsonHelper {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }
}

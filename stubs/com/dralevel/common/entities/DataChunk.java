/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.entities;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One chunk of the rows answering a request; the end chunk closes the stream.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataChunk {
    private long id;
    private boolean end;
    private List<JsonNode> rows;
}

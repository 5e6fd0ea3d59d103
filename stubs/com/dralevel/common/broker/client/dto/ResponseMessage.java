/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An answer on a response topic: its type and its JSON body.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseMessage {
    private String type;
    private JsonNode body;
}

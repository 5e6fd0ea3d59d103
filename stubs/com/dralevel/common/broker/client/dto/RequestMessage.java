/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.amqp.core.MessagePostProcessor;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * A request, sent as JSON; its post-processor, when set, runs on the AMQP message before it is sent.
 */
@Getter
@SuperBuilder
public class RequestMessage {
    private final String routingKey;
    private final String type;
    private final JsonNode body;
    private final String responseTopic;
    @JsonIgnore
    private final MessagePostProcessor messagePostProcessor;
}

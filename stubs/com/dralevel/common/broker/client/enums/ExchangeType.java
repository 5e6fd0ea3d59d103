/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The broker's direct exchanges: requests go to REQUEST, answers to RESPONSE.
 */
@Getter
@AllArgsConstructor
public enum ExchangeType {
    REQUEST("data.exchange.request"),
    RESPONSE("data.exchange.response");

    private final String exchangeName;
}

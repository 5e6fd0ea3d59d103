/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.queue;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * A queue bound to a direct exchange; durable when recoverable.
 */
@Getter
@Builder
public class DirectQueue implements MessageQueue {
    private final String name;
    @Singular
    private final List<String> routingKeys;
    private final boolean isAutoDeleted;
    private final boolean isRecoverable;
}

/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.processor;

import org.springframework.amqp.rabbit.listener.MessageListenerContainer;

/**
 * Consumption of one queue; stop() ends its consumer.
 */
public abstract class AbstractMessageProcessor {

    private final MessageListenerContainer container;

    protected AbstractMessageProcessor(MessageListenerContainer container) {
        this.container = container;
    }

    public void stop() {
        container.stop();
    }
}

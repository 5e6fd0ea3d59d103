/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.processor;

import org.springframework.amqp.rabbit.listener.MessageListenerContainer;

/**
 * Consumption of one queue by a handler.
 *
 * @param <T> handler type
 */
public class MessageProcessor<T> extends AbstractMessageProcessor {

    public MessageProcessor(MessageListenerContainer container) {
        super(container);
    }
}

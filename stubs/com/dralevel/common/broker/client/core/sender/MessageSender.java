/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.sender;

/**
 * Sends messages to the broker.
 *
 * @param <T> message type
 */
public interface MessageSender<T> {

    void send(T message, String topic);

    void stop();
}

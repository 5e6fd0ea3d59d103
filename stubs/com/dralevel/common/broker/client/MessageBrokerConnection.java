/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;

import lombok.Getter;

/**
 * One connection to RabbitMQ, shared by the senders and clients made on it. Its creator closes it.
 */
public class MessageBrokerConnection implements AutoCloseable {

    @Getter
    private final CachingConnectionFactory connectionFactory;

    public MessageBrokerConnection(String host, int port, String username, String password) {
        connectionFactory = new CachingConnectionFactory(host, port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
    }

    @Override
    public void close() {
        connectionFactory.destroy();
    }
}

/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionListener;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

/**
 * Declares queues and consumes them. When the broker drops the connection, it connects again and then
 * runs its recovery handlers, on a thread of its own.
 */
public class MessageBrokerClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBrokerClient.class);

    private final MessageBrokerConnection connection;
    private final List<Consumer<MessageBrokerConnection>> connectionRecoveryHandlers;
    private final RabbitAdmin admin;
    private final ExecutorService recoveryExecutor = Executors.newSingleThreadExecutor();
    private final ConnectionListener connectionListener = new RecoveryListener();
    private volatile boolean connectionLost;

    private MessageBrokerClient(MessageBrokerConnection connection,
                                List<Consumer<MessageBrokerConnection>> connectionRecoveryHandlers) {
        this.connection = connection;
        this.connectionRecoveryHandlers = connectionRecoveryHandlers;
        this.admin = new RabbitAdmin(connection.getConnectionFactory());
        connection.getConnectionFactory().addConnectionListener(connectionListener);
    }

    public static Builder builder(MessageBrokerConnection connection) {
        return new Builder(connection);
    }

    public MessageProcessor<UnifiedMessageHandler> registerDirectProcessing(ExchangeType exchangeType,
                                                                            DirectQueue directQueue,
                                                                            UnifiedMessageHandler messageHandler) {
        DirectExchange exchange = new DirectExchange(exchangeType.getExchangeName());
        Queue queue = new Queue(directQueue.getName(), directQueue.isRecoverable(), false, directQueue.isAutoDeleted());
        admin.declareExchange(exchange);
        admin.declareQueue(queue);
        directQueue.getRoutingKeys().forEach(key -> admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(key)));

        UnifiedHandler handler = messageHandler.getHandler();
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connection.getConnectionFactory());
        container.setQueueNames(directQueue.getName());
        container.setMessageListener(message -> {
            try {
                handler.handle(this, message.getBody());
            } catch (Exception e) {
                LOGGER.error("Message on queue {} dropped", directQueue.getName(), e);
            }
        });
        container.start();
        return new MessageProcessor<>(container);
    }

    public void stop() {
        connection.getConnectionFactory().removeConnectionListener(connectionListener);
        recoveryExecutor.shutdownNow();
    }

    private void reconnect() {
        while (connectionLost && !recoveryExecutor.isShutdown()) {
            try {
                connection.getConnectionFactory().createConnection();
            } catch (AmqpException e) {
                LOGGER.warn("Broker connection not back yet: {}", e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private final class RecoveryListener implements ConnectionListener {

        @Override
        public void onCreate(Connection created) {
            if (connectionLost) {
                connectionLost = false;
                LOGGER.info("Broker connection recovered");
                connectionRecoveryHandlers.forEach(handler -> recoveryExecutor.execute(() -> handler.accept(connection)));
            }
        }

        @Override
        public void onShutDown(ShutdownSignalException signal) {
            if (!signal.isInitiatedByApplication()) {
                connectionLost = true;
                recoveryExecutor.execute(MessageBrokerClient.this::reconnect);
            }
        }
    }

    public static final class Builder {

        private final MessageBrokerConnection connection;
        private List<Consumer<MessageBrokerConnection>> connectionRecoveryHandlers = List.of();

        private Builder(MessageBrokerConnection connection) {
            this.connection = connection;
        }

        public Builder connectionRecoveryHandlers(List<Consumer<MessageBrokerConnection>> connectionRecoveryHandlers) {
            this.connectionRecoveryHandlers = connectionRecoveryHandlers;
            return this;
        }

        public MessageBrokerClient build() {
            return new MessageBrokerClient(connection, connectionRecoveryHandlers);
        }
    }
}

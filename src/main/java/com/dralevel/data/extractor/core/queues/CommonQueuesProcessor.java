/*
 * Keeps one shared response queue per instance and hands its routing key to every caller. The
 * constructor builds the broker client with a recovery handler. Then declare creates a queue whose
 * name and routing key end in a random non-negative suffix, and registers an IncomingDataHandler
 * over the processors cache on it. After a connection recovery declare runs again, so the suffix
 * and routing key change and the older processor is stopped; the volatile fields let later create
 * calls see the newest values.
 */
package com.dralevel.data.extractor.core.queues;

import com.dralevel.common.broker.client.MessageBrokerClient;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.data.extractor.core.IncomingDataHandler;
import com.dralevel.data.extractor.core.api.ProcessorsCache;
import com.dralevel.data.extractor.core.api.QueuesProcessor;

import java.util.List;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class {@link CommonQueuesProcessor} serves as {@link QueuesProcessor} realisation
 * which implements a common queue processing.
 *
 */
public final class CommonQueuesProcessor implements QueuesProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonQueuesProcessor.class);

    private final MessageBrokerClient brokerClient;

    private final ProcessorsCache processorsCache;

    private final String sid;

    private volatile String responseTopic;

    private volatile MessageProcessor<?> messageProcessor;

    public CommonQueuesProcessor(final String sid,
                                 final MessageBrokerConnection brokerConnection,
                                 final ProcessorsCache processorsCache) {
        this.sid = sid;
        this.processorsCache = processorsCache;
        this.brokerClient = buildClient(brokerConnection);
        // Must come after brokerClient is assigned, because declare registers processing through
        // it.
        this.declare();
    }

    @Override
    public String create(final Long id) {
        // The id is ignored: all ids share one queue, so remove has nothing to undo.
        return responseTopic;
    }

    @Override
    public void remove(final Long id) {
        // Nothing to do here.
    }

    @Override
    public void removeAll() {
        // Only processing stops; the client stays open and create still returns the same routing
        // key.
        stopProcessing();
    }

    @Override
    @PreDestroy
    public void stop() {
        stopProcessing();
        brokerClient.stop();
    }

    private void stopProcessing() {
        if (messageProcessor != null) {
            messageProcessor.stop();
        }
    }

    private MessageBrokerClient buildClient(final MessageBrokerConnection connection) {
        return MessageBrokerClient
            .builder(connection)
            .connectionRecoveryHandlers(List.of(conn -> declare()))
            .build();
    }

    private void declare() {
        // Masking with Long.MAX_VALUE clears the sign bit, so the suffix lies in 0..2^63-1; for
        // example, high bits 0x8000000000000005 become 5.
        final var randomLong = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

        LOGGER.debug("Creating new exclusive queue: {}", randomLong);

        this.responseTopic = "data.extract." + sid + ".common." + randomLong;

        final var directQueue = DirectQueue
            .builder()
            .name("dataExtractor.common." + sid + "." + randomLong)
            .routingKey(responseTopic)
            .isAutoDeleted(true)
            .isRecoverable(false)
            .build();

        // Stops the processor from before a recovery before replacing it; on the first call from
        // the constructor it is still null, so nothing happens.
        stopProcessing();
        this.messageProcessor = brokerClient
            .registerDirectProcessing(ExchangeType.RESPONSE, directQueue, new IncomingDataHandler(processorsCache));
    }
}

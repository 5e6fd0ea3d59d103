/*
 * Gives each id its own auto-deleted response queue and keeps that queue and its registered
 * processor in a concurrent map. create registers the queue on the first call for an id and
 * returns the same routing key on later calls. remove and removeAll take entries out of the map
 * and stop their processors on a small thread pool, so callers do not wait. When the broker
 * connection recovers, every entry is dropped through removeAll, so the next create for an id
 * registers a fresh queue.
 */
package com.dralevel.data.extractor.core.queues;

import com.dralevel.common.broker.client.MessageBrokerClient;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.core.processor.AbstractMessageProcessor;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.queue.MessageQueue;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.data.extractor.core.IncomingDataHandler;
import com.dralevel.data.extractor.core.api.ProcessorsCache;
import com.dralevel.data.extractor.core.api.QueuesProcessor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class {@link ExclusiveQueuesProcessor} serves as {@link QueuesProcessor} realisation
 * which implements an exclusive queue processing.
 *
 */
public final class ExclusiveQueuesProcessor implements QueuesProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExclusiveQueuesProcessor.class);

    private final MessageBrokerClient brokerClient;

    private final ProcessorsCache processorsCache;

    private final ExecutorService executor;

    private final String sid;
    private final Function<Long, String> responseTopicFunc;

    private final ConcurrentHashMap<Long, QueueContainer> messageProcessors = new ConcurrentHashMap<>();

    public ExclusiveQueuesProcessor(final String sid, final MessageBrokerConnection brokerConnection,
                                    final ProcessorsCache processorsCache) {
        this.sid = sid;
        // For sid "s1" and id 42 this yields "data.extract.s1.exclusive.42", which becomes the
        // queue's routing key and the value create returns.
        this.responseTopicFunc = uid -> "data.extract." + sid + ".exclusive." + uid;
        // The pool's threads only run the processor stop calls submitted by remove and removeAll.
        this.executor = Executors.newFixedThreadPool(3);
        this.processorsCache = processorsCache;
        this.brokerClient = buildClient(brokerConnection);
    }

    @Override
    public String create(final Long id) {
        // computeIfAbsent runs the builder at most once per absent id, so concurrent create calls
        // for one id share one queue; a null id makes ConcurrentHashMap throw
        // NullPointerException.
        return messageProcessors.computeIfAbsent(id, qId -> {
            LOGGER.debug("Creating new exclusive queue: {}", id);
            final var directQueue = DirectQueue
                .builder()
                .name("dataExtractor.exclusive." + sid + "." + qId)
                .routingKey(responseTopicFunc.apply(qId))
                .isAutoDeleted(true)
                .isRecoverable(false)
                .build();
            return QueueContainer.of(directQueue, brokerClient
                .registerDirectProcessing(ExchangeType.RESPONSE, directQueue, new IncomingDataHandler(processorsCache)));
        }).getQueue().getRoutingKeys().get(0);
    }

    @Override
    public void remove(final Long id) {
        // An unknown or already removed id yields null, and the Optional turns that into no
        // action.
        Optional.ofNullable(messageProcessors.remove(id))
            .map(QueueContainer::getProcessor)
            .ifPresent(messageProcessor -> {
                LOGGER.debug("Deleting exclusive queue: {}", id);
                executor.submit(messageProcessor::stop);
            });
    }

    @Override
    public void removeAll() {
        // Each id is removed on its own, so an id created while this runs is either stopped here
        // or kept in the map.
        messageProcessors.keySet()
            .stream()
            .map(messageProcessors::remove)
            .filter(Objects::nonNull)
            .map(QueueContainer::getProcessor)
            .forEach(messageProcessor -> executor.submit(messageProcessor::stop));
    }

    @Override
    @PreDestroy
    public void stop() {
        // Shutting the pool first lets stops already submitted finish while later submits are
        // rejected; processors still in the map are stopped here on the calling thread, and the
        // client is stopped only after them.
        executor.shutdown();
        messageProcessors
            .values()
            .stream()
            .map(QueueContainer::getProcessor)
            .forEach(AbstractMessageProcessor::stop);
        brokerClient.stop();
    }

    private MessageBrokerClient buildClient(final MessageBrokerConnection connection) {
        return MessageBrokerClient
            .builder(connection)
            .connectionRecoveryHandlers(List.of(conn -> removeAll()))
            .build();
    }

    /**
     * Immutable pair of a queue and the processor registered on it, stored per id.
     */
    private static final class QueueContainer {

        private final MessageQueue queue;
        private final MessageProcessor<?> processor;

        public static QueueContainer of(final MessageQueue queue, final MessageProcessor<?> processor) {
            return new QueueContainer(queue, processor);
        }

        private QueueContainer(final MessageQueue queue, final MessageProcessor<?> processor) {
            this.queue = queue;
            this.processor = processor;
        }

        public MessageQueue getQueue() {
            return queue;
        }

        public MessageProcessor<?> getProcessor() {
            return processor;
        }
    }
}

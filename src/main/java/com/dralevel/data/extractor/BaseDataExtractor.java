package com.dralevel.data.extractor;

import com.dralevel.common.broker.client.core.sender.MessageSender;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.enums.DataExchangeType;
import com.dralevel.data.extractor.core.Processor;
import com.dralevel.data.extractor.core.api.ProcessorsCache;
import com.dralevel.data.extractor.core.api.QueuesProcessor;

import java.time.Duration;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Base Data Extractor. Contain common logic for handling extraction of data.
 */
public abstract class BaseDataExtractor<T> implements IDataExtractor {

    /**
     * Nothing runs until subscription. Each subscriber creates its own response queue and sends
     * its own request.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDataExtractor.class);

    private static final String REQUEST_TOPIC = "data.extractor.request";

    private final MessageSender<T> messageSender;

    private final ProcessorsCache processorsCache;

    private final QueuesProcessor queuesProcessor;

    public BaseDataExtractor(MessageSender<T> messageSender, ProcessorsCache processorsCache, QueuesProcessor queuesProcessor) {
        this.messageSender = messageSender;
        this.processorsCache = processorsCache;
        this.queuesProcessor = queuesProcessor;
    }

    /**
     * Creates data request to data collector service with chunked data request type identifier.
     *
     * @param options request options
     * @return chunk of data flux
     */
    @Override
    public final Flux<DataChunk> fetch(DataRequestOptions options) {
        return fetch(options, null);
    }

    /**
     * Creates data request to data collector service with chunked data request type identifier.
     *
     * @param options request options
     * @return chunk of data flux
     */
    @Override
    public final Flux<DataChunk> fetch(DataRequestOptions options, Duration ttl) {
        LOGGER.debug("Fetching data: {}", options);

        long id = options.getId();
        Flux<DataChunk> chunkFlux = Processor.createChunkProcessor(() -> {
                    // The response queue exists before the request is sent, so a reply cannot
                    // arrive with nowhere to land. Its name goes into the request as the response
                    // topic.
                    String responseTopic = queuesProcessor.create(id);
                    messageSender.send(request(DataExchangeType.DATA_CHUNK_REQUEST, options, responseTopic, ttl), REQUEST_TOPIC);
                },
                chunkProcessor -> processorsCache.storeChunkProcessor(id, chunkProcessor),
                () -> {
                    // Runs on completion, error, cancellation or timeout, and removes both the
                    // queue and the cached processor for this id.
                    queuesProcessor.remove(id);
                    processorsCache.removeChunkProcessor(id);
                });

        // The ttl limits the wait for each next chunk, not the whole stream. It applies on top of
        // the 10-minute limit set in Processor; a null ttl leaves only that limit and sets no
        // message expiration.
        return ttl != null ? chunkFlux.timeout(ttl) : chunkFlux;
    }

    /**
     * Fetches only the first chunk of data for the request.
     *
     * @param options request options
     * @return first chunk of data
     */
    @Override
    public final Mono<DataChunk> fetchOne(DataRequestOptions options) {
        return fetchOne(options, null);
    }

    /**
     * Fetches only the first chunk of data for the request.
     *
     * @param options request options
     * @return first chunk of data
     */
    @Override
    public final Mono<DataChunk> fetchOne(DataRequestOptions options, Duration ttl) {
        // next() cancels after the first chunk, which runs the cleanup. A stream that ends with no
        // chunks gives an empty Mono.
        return fetch(options, ttl).next();
    }

    /**
     * Override to provide different types of requests within the same DataExtractor logic.
     *
     * @param requestType    {@link DataExchangeType} to specify request
     * @param options      Data request options
     * @param responseTopic Topic for sending responses
     * @return Request message for broker
     */
    protected abstract T request(DataExchangeType requestType, DataRequestOptions options, String responseTopic, Duration ttl);

    @PreDestroy
    public void stop() {
        queuesProcessor.stop();
        messageSender.stop();
        // Shuts down Reactor's shared schedulers for the whole process, not just this extractor.
        // It runs last, so the queues and the sender stop first.
        Schedulers.shutdownNow();
    }

}

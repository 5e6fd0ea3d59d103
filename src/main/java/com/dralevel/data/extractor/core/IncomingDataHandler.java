/*
 * Turns broker response messages into calls on the per-request processors kept in a
 * ProcessorsCache. getHandler registers three response handlers, chosen by a case-insensitive
 * match of the message type against the chunk, head and error exchange types. Each handler
 * converts the message body with the shared JSON mapper and dispatches to processChunk,
 * processHead or processError. Every dispatch looks up a processor by request id, so it relies on
 * the extractor having stored one under that id in the same cache before the reply arrives.
 */
package com.dralevel.data.extractor.core;

import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.entities.DataRequestError;
import com.dralevel.common.enums.DataExchangeType;
import com.dralevel.common.exception.DataRequestException;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.data.extractor.core.api.ProcessorsCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for obtaining entities which were sent by data extractor service to response topic
 */
public final class IncomingDataHandler implements UnifiedMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingDataHandler.class);

    private final ProcessorsCache processorsCache;

    private void processChunk(DataChunk dataChunk) {
        long id = dataChunk.getId();
        // With DefaultProcessorsCache, an id with no stored processor, such as one whose flux was
        // already disposed, yields a fallback processor that only logs the chunk.
        Processor<DataChunk, DataRequestException> processor = processorsCache.getChunkProcessor(id);
        // A chunk flagged as the end completes the stream, and its own content is not emitted.
        // Completion disposes the flux created in Processor, which runs the callback that removes
        // this processor from the cache.
        if (dataChunk.isEnd()) {
            LOGGER.debug("Got last chunk for id {}", dataChunk.getId());
            processor.complete();
        } else {
            LOGGER.debug("Got chunk for id {}", dataChunk.getId());
            processor.next(dataChunk);
        }
    }

    private void processHead(DataHead dataHead) {
        LOGGER.debug("Got data head for id {}", dataHead.getId());
        long id = dataHead.getId();
        Processor<DataHead, DataRequestException> processor = processorsCache.getHeadProcessor(id);
        // For a head created by Processor.createHeadProcessor this succeeds the Mono, so only the
        // first head per subscription reaches the subscriber.
        processor.next(dataHead);
    }

    private void processError(DataRequestError dataRequestError) {
        LOGGER.debug("Got data head for id {}", dataRequestError.getRequestId());
        long id = dataRequestError.getRequestId();
        // An error reply names only the request id, so it is sent to both the head and the chunk
        // processor for that id, each with its own exception. With DefaultProcessorsCache, a kind
        // that was never stored for this id only logs the error.
        Processor<DataHead, DataRequestException> headProcessor = processorsCache.getHeadProcessor(id);
        headProcessor.error(new DataRequestException(dataRequestError.getRequestId(), dataRequestError.getCause()));
        Processor<DataChunk, DataRequestException> chunkProcessor = processorsCache.getChunkProcessor(id);
        chunkProcessor.error(new DataRequestException(dataRequestError.getRequestId(), dataRequestError.getCause()));
    }

    public IncomingDataHandler(ProcessorsCache processorsCache) {
        this.processorsCache = processorsCache;
    }

    public UnifiedHandler getHandler() {
        return UnifiedHandler.builder()
                .addResponseHandler(ResponseMessage.class,
                        (brokerClient, responseMessage) -> processChunk(JsonHelper.MAPPER.convertValue(responseMessage.getBody(), DataChunk.class)),
                        requestType -> requestType.equalsIgnoreCase(DataExchangeType.DATA_RESPONSE_CHUNK.name()))
                .addResponseHandler(ResponseMessage.class,
                        (brokerClient, responseMessage) -> processHead(JsonHelper.MAPPER.convertValue(responseMessage.getBody(), DataHead.class)),
                        requestType -> requestType.equalsIgnoreCase(DataExchangeType.DATA_RESPONSE_HEAD.name()))
                .addResponseHandler(ResponseMessage.class,
                        (brokerClient, responseMessage) -> processError(JsonHelper.MAPPER.convertValue(responseMessage.getBody(), DataRequestError.class)),
                        requestType -> requestType.equalsIgnoreCase(DataExchangeType.DATA_REQUEST_ERROR.name()))
                .build();
    }
}

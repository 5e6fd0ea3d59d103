package com.dralevel.data.extractor.core;

import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.exception.DataRequestException;
import com.dralevel.data.extractor.core.api.ProcessorsCache;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default data processors cache.
 */
public final class DefaultProcessorsCache implements ProcessorsCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProcessorsCache.class);

    /**
     * Stores and removals come from subscriptions while lookups come from the broker consumer, so
     * both maps are concurrent.
     */
    public DefaultProcessorsCache() {
    }

    /**
     * Chunk processors.
     */
    private final ConcurrentHashMap<Long, Processor<DataChunk, DataRequestException>> chunkProcessors =
            new ConcurrentHashMap<>();
    /**
     * Head processors.
     */
    private final ConcurrentHashMap<Long, Processor<DataHead, DataRequestException>> headProcessors =
            new ConcurrentHashMap<>();

    /**
     * Fallback for ids with no stored processor, e.g. a chunk arriving after its stream was
     * cleaned up. It only logs, so late messages are dropped instead of failing on a missing
     * entry.
     */
    private final Processor<DataChunk, DataRequestException> emptyChunkProcessor =
            new Processor<>(t -> LOGGER.info("missed chunk: id = {}", t.getId()),
                    () -> {
                    },
                    e -> LOGGER.error("Chunk error: ", e)
            );

    /**
     * Same fallback for heads; its complete does nothing.
     */
    private final Processor<DataHead, DataRequestException> emptyHeadProcessor =
            new Processor<>(t -> LOGGER.info("missed head: id = {}", t.getId()),
                    () -> {
                    },
                    e -> LOGGER.error("Head error: ", e)

            );

    @Override
    public void storeChunkProcessor(long id, Processor<DataChunk, DataRequestException> dataChunkProcessor) {
        // Replaces any processor already stored under this id; the earlier subscriber then
        // receives no further items.
        chunkProcessors.put(id, dataChunkProcessor);
    }

    @Override
    public void storeHeadProcessor(long id, Processor<DataHead, DataRequestException> dataHeadProcessor) {
        headProcessors.put(id, dataHeadProcessor);
    }

    /**
     * Used in consumer of broker for getting chunk processor by id.
     *
     * @param id processor id
     * @return chunk processor
     */
    @Override
    public Processor<DataChunk, DataRequestException> getChunkProcessor(long id) {
        return chunkProcessors.getOrDefault(id, emptyChunkProcessor);
    }

    /**
     * Used in consumer of broker for getting head processor by id
     *
     * @param id processor id
     * @return head processor
     */
    @Override
    public Processor<DataHead, DataRequestException> getHeadProcessor(long id) {
        return headProcessors.getOrDefault(id, emptyHeadProcessor);
    }

    /**
     * Delete data processor from memory
     *
     * @param id processor id
     */
    @Override
    public void removeChunkProcessor(long id) {
        // Removing an absent id does nothing, so cleanup may safely run more than once.
        chunkProcessors.remove(id);
    }

    /**
     * Delete data processor from memory
     *
     * @param id processor id
     */
    @Override
    public void removeHeadProcessor(long id) {
        headProcessors.remove(id);
    }
}

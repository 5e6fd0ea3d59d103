package com.dralevel.data.extractor.core.api;

import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.exception.DataRequestException;
import com.dralevel.data.extractor.core.Processor;

/**
 * Interface {@link ProcessorsCache}
 * defines processors storage.
 *
 */
public interface ProcessorsCache {

    /**
     * Stores data chunk processor.
     *
     * @param correlationId - chunk unique ID
     * @param processor - data chunk processor to store
     */
    void storeChunkProcessor(long correlationId, Processor<DataChunk, DataRequestException> processor);

    /**
     * Stores data head processor.
     *
     * @param correlationId - head unique ID
     * @param processor - data head processor to store
     */
    void storeHeadProcessor(long correlationId, Processor<DataHead, DataRequestException> processor);

    /**
     * Gets and returns data chunk processor.
     *
     * @param correlationId - chunk unique ID
     * @return data chunk processor
     */
    Processor<DataChunk, DataRequestException> getChunkProcessor(long correlationId);

    /**
     * Gets and returns data head processor.
     *
     * @param correlationId - head unique ID
     * @return data head processor
     */
    Processor<DataHead, DataRequestException> getHeadProcessor(long correlationId);

    /**
     * Removes data chunk processor from the cache.
     *
     * @param correlationId - chunk unique ID
     */
    void removeChunkProcessor(long correlationId);

    /**
     * Removes data head processor from the cache.
     *
     * @param correlationId - head unique ID
     */
    void removeHeadProcessor(long correlationId);
}

package com.dralevel.data.extractor;

import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataRequestOptions;

import java.time.Duration;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Data Extractor. Used to extract data from DB.
 */
public interface IDataExtractor {

    /**
     * Creates data request to data collector service with chunked data request type identifier.
     *
     * @param options request options
     * @return chunk of data flux
     */
    Flux<DataChunk> fetch(DataRequestOptions options);

    /**
     * Creates data request to data collector service with chunked data request type identifier.
     *
     * @param options request options
     * @param ttl message time-to-live
     * @return chunk of data flux
     */
    Flux<DataChunk> fetch(DataRequestOptions options, Duration ttl);

    /**
     * Fetches only the first chunk of data for the request.
     *
     * @param options request options
     * @return first chunk of data
     */
    Mono<DataChunk> fetchOne(DataRequestOptions options);

    /**
     * Fetches only the first chunk of data for the request.
     *
     * @param options request options
     * @param ttl message time-to-live
     * @return first chunk of data
     */
    Mono<DataChunk> fetchOne(DataRequestOptions options, Duration ttl);

}

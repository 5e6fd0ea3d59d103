/*
 * Bridges callbacks pushed from the broker side into Reactor publishers. Each factory returns a
 * lazy Mono or Flux whose creation lambda runs once per subscription. That lambda binds a new
 * Processor to the sink, registers the removal callback on disposal and stores the processor. Only
 * then does it run the start callback that sends the request, so a fast reply already finds its
 * processor. The next, complete and error methods are package-private, so only classes in this
 * package can drive a Processor.
 */
package com.dralevel.data.extractor.core;

import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.exception.DataRequestException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Used for dynamical creating of consumers for data request outcome
 *
 * @param <T> processed item type
 * @param <X> error type
 */
public final class Processor<T, X> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Processor.class);

    /**
     * The value is in minutes. When fetch also passes a ttl, whichever of the two timeouts is
     * shorter fires first.
     */
    private static final int DEFAULT_TIMEOUT = 10;

    private final Consumer<T> next;
    private final Runnable complete;
    private final Consumer<X> error;

    Processor(Consumer<T> next, Runnable complete, Consumer<X> error) {
        this.next = next;
        this.complete = complete;
        this.error = error;
    }

    void next(T item) {
        LOGGER.debug("Item arrived: {}", item);
        next.accept(item);
    }

    void complete() {
        LOGGER.debug("Data transfer completed");
        complete.run();
    }

    void error(X e) {
        LOGGER.error("Data extraction error: {}", e);
        error.accept(e);
    }

    public static Mono<DataHead> createHeadProcessor(
            Runnable startCallback,
            Consumer<Processor<DataHead, DataRequestException>> headProcessorStorageFunction,
            Runnable removeFromHeadStorage
    ) {
        // Complete is a no-op because success already terminates the Mono. The timeout here bounds
        // the whole wait for the single head.
        return Mono.<DataHead>create(sink -> {

            // Construct processor
            Processor<DataHead, DataRequestException> headProcessor = new Processor<>(
                    sink::success,
                    () -> {
                    },
                    sink::error
            );

            // Add callback on sink's disposal
            sink.onDispose(removeFromHeadStorage::run);
            // Call storage function
            headProcessorStorageFunction.accept(headProcessor);
            // Initiate data request
            startCallback.run();

        }).timeout(Duration.of(DEFAULT_TIMEOUT, ChronoUnit.MINUTES));
    }

    public static Flux<DataChunk> createChunkProcessor(
            Runnable startCallback,
            Consumer<Processor<DataChunk, DataRequestException>> chunkProcessorStorageFunction,
            Runnable removeFromChunkStorage
    ) {
        // Flux.timeout restarts its window after each emitted chunk, so ten minutes limits the gap
        // between chunks rather than the whole transfer. Flux.create buffers chunks when the
        // subscriber is slower than the broker.
        return Flux.<DataChunk>create(emitter -> {
            // Construct processor
            Processor<DataChunk, DataRequestException> chunkProcessor = new Processor<>(
                    emitter::next,
                    emitter::complete,
                    emitter::error
            );
            // Add callback on sink's disposal
            emitter.onDispose(removeFromChunkStorage::run);
            // Call storage function
            chunkProcessorStorageFunction.accept(chunkProcessor);
            // Initiate data request
            startCallback.run();

        }).timeout(Duration.of(DEFAULT_TIMEOUT, ChronoUnit.MINUTES));
    }

}

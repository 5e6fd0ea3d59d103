/*
 * The README's example: starts the data collector stand-in of stubs/ on a rows file, then fetches from it
 * through the library. Arguments: common|exclusive [rows file], by default common on src/example/rows.json.
 */
package com.dralevel.data.extractor.example;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.exception.DataRequestException;
import com.dralevel.data.collector.DataCollectorStub;
import com.dralevel.data.extractor.DataExtractor;

import java.nio.file.Path;
import java.time.Duration;

public final class Example {

    public static void main(String[] args) {
        // Only the exact word exclusive selects the exclusive extractor; no argument, or any other
        // first argument, gives the common one.
        boolean exclusive = args.length > 0 && args[0].equals("exclusive");
        Path rowsFile = Path.of(args.length > 1 ? args[1] : "src/example/rows.json");
        MessageBrokerConnection connection = new MessageBrokerConnection("localhost", 5672, "guest", "guest");
        // The collector gets the same connection and a chunk size of 2, so the five-row default
        // file comes back as three chunks.
        DataCollectorStub collector = new DataCollectorStub(connection, rowsFile, 2);
        DataExtractor extractor = exclusive
                ? DataExtractor.createExclusive("example", connection)
                : DataExtractor.createCommon("example", connection);
        boolean failed = false;
        try {
            // The 30-second duration becomes the request's message expiration and a time limit on
            // the stream, as the TTL test checks; blockLast waits until request 1 completes or
            // fails.
            extractor.fetch(new DataRequestOptions(1), Duration.ofSeconds(30))
                    .doOnNext(chunk -> System.out.println("request 1, chunk of id " + chunk.getId() + ": " + chunk.getRows()))
                    .blockLast();
            System.out.println("request 1: stream completed");
            // fetchOne yields only the first chunk of request 2, and this block has no time limit.
            DataChunk first = extractor.fetchOne(new DataRequestOptions(2)).block();
            System.out.println("request 2, first chunk of id " + first.getId() + ": " + first.getRows());
        } catch (DataRequestException e) {
            // An error answer from the collector ends up here, is printed, and later makes the
            // process exit with status 1.
            System.out.println(e);
            failed = true;
        } finally {
            // The extractor and the collector are stopped before the shared connection they were
            // built on is closed.
            extractor.stop();
            collector.stop();
            connection.close();
        }
        // The exit happens only after the finally block has stopped and closed everything.
        if (failed) {
            System.exit(1);
        }
    }
}

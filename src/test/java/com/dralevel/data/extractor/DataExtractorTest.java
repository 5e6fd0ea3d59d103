/*
 * Drives DataExtractor through a RabbitMQ broker on localhost, with DataCollectorStub answering
 * from a five-row file in chunks of two, so a full fetch yields [1, 2], [3, 4] and [5]. The
 * connection, the RabbitAdmin and the rows file are static and are shared by every test after
 * connect sets them up. Each test makes its own collector and extractor in the instance fields,
 * and stop ends them afterwards. Each fetch uses a request id that no other test fetches. Queue
 * removal is polled with await rather than checked once.
 */
package com.dralevel.data.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataHead;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.enums.DataExchangeType;
import com.dralevel.common.exception.DataRequestException;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.data.collector.DataCollectorStub;
import com.dralevel.data.extractor.core.DefaultProcessorsCache;
import com.dralevel.data.extractor.core.Processor;
import com.dralevel.data.extractor.core.queues.CommonQueuesProcessor;
import com.dralevel.data.extractor.core.queues.ExclusiveQueuesProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Runs the extractor against the RabbitMQ on localhost, with the data collector stand-in serving
 * 5 rows in chunks of 2.
 */
class DataExtractorTest {

    /**
     * Bounds the block calls, so a stream that never answers fails the test instead of hanging it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Each entry is the toString of one chunk's row list; the end chunk, which has no rows, has no
     * entry.
     */
    private static final List<String> ALL_CHUNKS = List.of("[1, 2]", "[3, 4]", "[5]");

    private static MessageBrokerConnection connection;
    private static RabbitAdmin admin;
    private static Path rowsFile;

    /**
     * JUnit makes a new instance for each test, so each test has a fresh cache, which the
     * hand-built extractors share with their queue processors.
     */
    private final DefaultProcessorsCache cache = new DefaultProcessorsCache();
    private DataCollectorStub collector;
    private DataExtractor extractor;

    @BeforeAll
    static void connect(@TempDir Path dir) throws Exception {
        connection = new MessageBrokerConnection("localhost", 5672, "guest", "guest");
        admin = new RabbitAdmin(connection.getConnectionFactory());
        rowsFile = Files.writeString(dir.resolve("rows.json"), "[1, 2, 3, 4, 5]");
    }

    @AfterAll
    static void disconnect() {
        connection.close();
    }

    @AfterEach
    void stop() {
        // Some tests never set the extractor or the collector, so both may still be null here.
        if (extractor != null) {
            extractor.stop();
        }
        if (collector != null) {
            collector.stop();
        }
    }

    /**
     * Builds an exclusive extractor on the shared cache; the tests expect its queue for request id
     * n to be named dataExtractor.exclusive.<sid>.<n>.
     */
    private DataExtractor exclusive(String sid) {
        return new DataExtractor(new MessageBrokerSender(connection), cache,
                new ExclusiveQueuesProcessor(sid, connection, cache));
    }

    /**
     * Turns each chunk into its rows' text, for example [1, 2], and waits up to TIMEOUT; Reactor's
     * block throws if the stream hasn't completed by then.
     */
    private static List<String> rowsOf(Flux<DataChunk> chunks) {
        return chunks.map(chunk -> chunk.getRows().toString()).collectList().block(TIMEOUT);
    }

    private static boolean queueExists(String name) {
        // RabbitAdmin gives null properties for a queue that doesn't exist.
        return admin.getQueueProperties(name) != null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds, then asserts once more so
        // that a condition still false fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void commonFetchGivesEveryChunkInOrder() {
        collector = new DataCollectorStub(connection, rowsFile, 2);
        extractor = DataExtractor.createCommon("test", connection);

        assertEquals(ALL_CHUNKS, rowsOf(extractor.fetch(new DataRequestOptions(1))));
    }

    @Test
    void exclusiveFetchDropsItsQueueOnceTheStreamEnds() throws Exception {
        collector = new DataCollectorStub(connection, rowsFile, 2);
        extractor = exclusive("test");
        // The name the exclusive processor should use for sid test and request id 2.
        String queue = "dataExtractor.exclusive.test.2";

        // doOnNext checks that the queue exists while each chunk arrives; the await below then
        // checks that it disappears after the stream ends.
        assertEquals(ALL_CHUNKS, rowsOf(extractor.fetch(new DataRequestOptions(2))
                .doOnNext(chunk -> assertTrue(queueExists(queue)))));
        await(() -> !queueExists(queue));
    }

    @Test
    void fetchOneGivesTheFirstChunkAndCleansUp() throws Exception {
        collector = new DataCollectorStub(connection, rowsFile, 2);
        extractor = exclusive("test");

        // Only the first chunk, [1, 2], is taken from request 3.
        assertEquals("[1, 2]", extractor.fetchOne(new DataRequestOptions(3)).block(TIMEOUT).getRows().toString());
        await(() -> !queueExists("dataExtractor.exclusive.test.3"));
        // An id with no stored processor gets the cache's fallback.
        assertSame(cache.getChunkProcessor(-1), cache.getChunkProcessor(3));
    }

    @Test
    void ttlSetsTheExpirationAndTimesTheStreamOut() throws Exception {
        extractor = DataExtractor.createCommon("test", connection);
        // Arguments are durable, exclusive and auto-delete, all false; binding it with the
        // collector's routing key lets the test read request messages itself, and with no
        // collector started nothing answers.
        Queue requests = new Queue("test.requests", false, false, false);
        admin.declareQueue(requests);
        admin.declareBinding(BindingBuilder.bind(requests)
                .to(new DirectExchange(ExchangeType.REQUEST.getExchangeName())).with("data.extractor.request"));
        RabbitTemplate template = new RabbitTemplate(connection.getConnectionFactory());
        try {
            // Request 4 has no duration, so its message must carry no expiration; the subscription
            // is then disposed, since no answer will come.
            Disposable withoutTtl = extractor.fetch(new DataRequestOptions(4)).subscribe();
            assertNull(template.receive(requests.getName(), 5000).getMessageProperties().getExpiration());
            withoutTtl.dispose();

            // A 2-second duration shows up as the expiration "2000" in milliseconds, and with no
            // answer the stream fails with a TimeoutException, which the future wraps in an
            // ExecutionException within the 10-second wait.
            CompletableFuture<List<DataChunk>> withTtl =
                    extractor.fetch(new DataRequestOptions(5), Duration.ofSeconds(2)).collectList().toFuture();
            assertEquals("2000", template.receive(requests.getName(), 1000).getMessageProperties().getExpiration());
            ExecutionException failure = assertThrows(ExecutionException.class, () -> withTtl.get(10, TimeUnit.SECONDS));
            assertInstanceOf(TimeoutException.class, failure.getCause());
        } finally {
            // The queue isn't auto-deleted, so it would stay on the broker without this.
            admin.deleteQueue(requests.getName());
        }
    }

    @Test
    void errorAnswerFailsTheStream() {
        // The collector fails to read a file that doesn't exist and sends the exception text as
        // the error cause; DataRequestException puts that cause into its message.
        collector = new DataCollectorStub(connection, rowsFile.resolveSibling("missing.json"), 2);
        extractor = DataExtractor.createCommon("test", connection);

        DataRequestException error = assertThrows(DataRequestException.class,
                () -> extractor.fetch(new DataRequestOptions(6)).blockLast(TIMEOUT));
        assertTrue(error.getMessage().contains("missing.json"), error.getMessage());
    }

    @Test
    void headAnswerCompletesTheHeadProcessorPastMessagesNoOneTakes() {
        CommonQueuesProcessor queues = new CommonQueuesProcessor("test", connection, cache);
        extractor = new DataExtractor(new MessageBrokerSender(connection), cache, queues);
        RabbitTemplate template = new RabbitTemplate(connection.getConnectionFactory());
        template.setExchange(ExchangeType.RESPONSE.getExchangeName());
        template.setMessageConverter(new Jackson2JsonMessageConverter(JsonHelper.MAPPER));
        // create(7L) gives the topic on which answers to request 7 arrive; the template publishes
        // to the response exchange with that topic as routing key, as the collector does.
        String topic = queues.create(7L);

        // An answer of unknown type and a chunk for id 8, which has no stored processor, are
        // published before the head; the Mono must still end with the head of id 7, stored and
        // removed through the cache.
        DataHead head = Processor.createHeadProcessor(() -> {
                    template.convertAndSend(topic, new ResponseMessage("UNKNOWN", null));
                    template.convertAndSend(topic, new ResponseMessage(DataExchangeType.DATA_RESPONSE_CHUNK.name(),
                            JsonHelper.MAPPER.valueToTree(new DataChunk(8, false, List.of()))));
                    template.convertAndSend(topic, new ResponseMessage(DataExchangeType.DATA_RESPONSE_HEAD.name(),
                            JsonHelper.MAPPER.valueToTree(new DataHead(7))));
                },
                processor -> cache.storeHeadProcessor(7, processor),
                () -> cache.removeHeadProcessor(7)).block(TIMEOUT);
        assertEquals(7, head.getId());
    }

    @Test
    void nextFetchWorksAfterTheBrokerDropsTheConnection() throws Exception {
        collector = new DataCollectorStub(connection, rowsFile, 2);
        CommonQueuesProcessor queues = new CommonQueuesProcessor("test", connection, cache);
        extractor = new DataExtractor(new MessageBrokerSender(connection), cache, queues);
        DataExtractor exclusive = exclusive("test");
        // create(0L) is used here only to read the current topic, so its change can be watched
        // after the drop.
        String topic = queues.create(0L);
        try {
            // Needs rabbitmqctl on the PATH and the local broker; "test" is the explanation given
            // to the closed connections, and exit code 0 is asserted.
            assertEquals(0, new ProcessBuilder("rabbitmqctl", "close_all_connections", "test").start().waitFor());
            // Waits until create(0L) gives a topic other than the one from before the drop; the
            // 500 ms sleep then leaves more time before fetching.
            await(() -> !topic.equals(queues.create(0L)));
            Thread.sleep(500);

            assertEquals(ALL_CHUNKS, rowsOf(extractor.fetch(new DataRequestOptions(9))));
            // Both a common and an exclusive extractor must fetch every chunk after the reconnect.
            assertEquals(ALL_CHUNKS, rowsOf(exclusive.fetch(new DataRequestOptions(10))));
        } finally {
            // This extractor isn't in a field, so the after-each hook would not stop it.
            exclusive.stop();
        }
    }

    @Test
    void stopEndsTheConsumersAndTheSchedulers() throws Exception {
        // Uses its own sid and a local extractor rather than the field, so the after-each hook
        // doesn't stop it a second time.
        CommonQueuesProcessor queues = new CommonQueuesProcessor("test.stop", connection, cache);
        DataExtractor stopped = new DataExtractor(new MessageBrokerSender(connection), cache, queues);
        String topic = queues.create(0L);
        // Rebuilds the queue name from the topic's last dot-separated part: a topic ending in .x
        // gives dataExtractor.common.test.stop.x.
        String queue = "dataExtractor.common.test.stop" + topic.substring(topic.lastIndexOf('.'));
        // Reactor's parallel() returns a shared instance, so this one is taken before stop, and
        // the test checks that stop disposed it.
        Scheduler parallel = Schedulers.parallel();
        assertTrue(queueExists(queue));

        stopped.stop();
        await(() -> !queueExists(queue));
        assertTrue(parallel.isDisposed());
    }
}

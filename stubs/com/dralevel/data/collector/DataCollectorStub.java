/*
 * Stand-in for the data collector service, the other side of "data.extractor.request", for the tests and
 * the README's example. It serves the rows of one JSON file: on each request, chunk-size rows a chunk,
 * then an end chunk; when the file can't be read or parsed, one error answer.
 */
package com.dralevel.data.collector;

import com.dralevel.common.broker.client.MessageBrokerClient;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.common.entities.DataChunk;
import com.dralevel.common.entities.DataRequestError;
import com.dralevel.common.enums.DataExchangeType;
import com.dralevel.common.json.mapper.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

public final class DataCollectorStub {

    private static final String REQUEST_TOPIC = "data.extractor.request";

    private final Path rowsFile;
    private final int chunkSize;
    private final RabbitTemplate responseTemplate;
    private final MessageBrokerClient brokerClient;
    private final MessageProcessor<?> messageProcessor;

    public DataCollectorStub(MessageBrokerConnection connection, Path rowsFile, int chunkSize) {
        this.rowsFile = rowsFile;
        this.chunkSize = chunkSize;
        this.responseTemplate = new RabbitTemplate(connection.getConnectionFactory());
        responseTemplate.setExchange(ExchangeType.RESPONSE.getExchangeName());
        responseTemplate.setMessageConverter(new Jackson2JsonMessageConverter(JsonHelper.MAPPER));
        this.brokerClient = MessageBrokerClient.builder(connection).build();
        // Durable and kept when no one consumes it, so requests wait for the collector across a reconnect.
        DirectQueue queue = DirectQueue.builder()
                .name("dataCollector.request")
                .routingKey(REQUEST_TOPIC)
                .isAutoDeleted(false)
                .isRecoverable(true)
                .build();
        this.messageProcessor = brokerClient.registerDirectProcessing(ExchangeType.REQUEST, queue,
                () -> UnifiedHandler.builder()
                        .addResponseHandler(JsonNode.class, (client, request) -> answer(request),
                                type -> type.equalsIgnoreCase(DataExchangeType.DATA_CHUNK_REQUEST.name()))
                        .build());
    }

    private void answer(JsonNode request) {
        long id = request.path("body").path("id").asLong();
        String responseTopic = request.path("responseTopic").asText();
        List<JsonNode> rows = new ArrayList<>();
        try {
            JsonHelper.MAPPER.readTree(rowsFile.toFile()).forEach(rows::add);
        } catch (IOException e) {
            send(responseTopic, DataExchangeType.DATA_REQUEST_ERROR, new DataRequestError(id, e.toString()));
            return;
        }
        for (int from = 0; from < rows.size(); from += chunkSize) {
            List<JsonNode> chunkRows = rows.subList(from, Math.min(from + chunkSize, rows.size()));
            send(responseTopic, DataExchangeType.DATA_RESPONSE_CHUNK, new DataChunk(id, false, chunkRows));
        }
        send(responseTopic, DataExchangeType.DATA_RESPONSE_CHUNK, new DataChunk(id, true, List.of()));
    }

    private void send(String responseTopic, DataExchangeType type, Object body) {
        responseTemplate.convertAndSend(responseTopic, new ResponseMessage(type.name(), JsonHelper.MAPPER.valueToTree(body)));
    }

    public void stop() {
        messageProcessor.stop();
        brokerClient.stop();
    }
}

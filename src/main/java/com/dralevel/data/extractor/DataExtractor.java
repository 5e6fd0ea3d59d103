/*
 * Builds the concrete extractor that sends RequestMessage objects through a broker connection,
 * supplying the message that BaseDataExtractor.fetch sends on each subscription. The two factories
 * differ only in the queues processor they create, common or exclusive. Both hand one new
 * DefaultProcessorsCache to the extractor and to that queues processor, so both see the processors
 * that fetch stores by request id. The request method turns the options into a JSON body and, when
 * a time-to-live is given, stamps it on the outgoing message.
 */
package com.dralevel.data.extractor;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.sender.MessageSender;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.enums.DataExchangeType;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.data.extractor.core.DefaultProcessorsCache;
import com.dralevel.data.extractor.core.api.ProcessorsCache;
import com.dralevel.data.extractor.core.api.QueuesProcessor;
import com.dralevel.data.extractor.core.queues.CommonQueuesProcessor;
import com.dralevel.data.extractor.core.queues.ExclusiveQueuesProcessor;

import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataExtractor extends BaseDataExtractor<RequestMessage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataExtractor.class);

    private static final String REQUEST_TOPIC = "data.extractor.request";

    /**
     * Create Data extractor instance for common queues.
     *
     * @param serviceId ID of service implementing extractor.
     *                  Need to identify which service uses extractor for topic.
     * @param brokerConnection Broker connection
     */
    public static DataExtractor createCommon(String serviceId, MessageBrokerConnection brokerConnection) {
        // The same cache instance goes into the constructor and into the queues processor below,
        // so processors stored by fetch can be found under the same request id when responses
        // arrive.
        DefaultProcessorsCache processorsCache = new DefaultProcessorsCache();
        // Masking with Long.MAX_VALUE clears the sign bit, so the suffix is a non-negative decimal
        // number. Each call draws a new random UUID, so two extractors created for one service id
        // still get different SIDs.
        String sid = serviceId + "." + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        LOGGER.info("New DataExtractor instance with SID: {}", sid);

        return new DataExtractor(
                new MessageBrokerSender(brokerConnection),
                processorsCache,
                new CommonQueuesProcessor(sid, brokerConnection, processorsCache)
        );
    }

    /**
     * Create Data extractor instance for exclusive queues.
     *
     * @param serviceId ID of service implementing extractor.
     *                  Need to identify which service uses extractor for topic.
     * @param brokerConnection Broker connection
     */
    public static DataExtractor createExclusive(String serviceId, MessageBrokerConnection brokerConnection) {
        DefaultProcessorsCache processorsCache = new DefaultProcessorsCache();
        String sid = serviceId + "." + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        LOGGER.info("New DataExtractor instance with SID: {}", sid);

        return new DataExtractor(
                new MessageBrokerSender(brokerConnection),
                processorsCache,
                new ExclusiveQueuesProcessor(sid, brokerConnection, processorsCache)
        );
    }

    public DataExtractor(MessageSender messageSender, ProcessorsCache processorsCache, QueuesProcessor queuesProcessor) {
        super(messageSender, processorsCache, queuesProcessor);
    }

    @Override
    protected RequestMessage request(DataExchangeType requestType,
                                     DataRequestOptions options,
                                     String responseTopic,
                                     Duration ttl) {
        // The type field carries the enum constant's name, for example DATA_CHUNK_REQUEST when
        // called from fetch. The whole options object is converted to a JSON tree for the body.
        // The response topic is the one the queues processor created for this request id.
        RequestMessage.RequestMessageBuilder<?, ?> builder = RequestMessage.builder()
                .routingKey(REQUEST_TOPIC)
                .type(requestType.name())
                .body(JsonHelper.MAPPER.convertValue(options, JsonNode.class))
                .responseTopic(responseTopic);

        // Without a ttl no post-processor is attached and the message has no expiration. Fetch in
        // the base class also applies the same ttl as the timeout of the returned flux.
        if (ttl != null) {
            builder.messagePostProcessor(message -> {
                // The expiration property is a string of milliseconds, so Duration.ofSeconds(30)
                // becomes "30000".
                message.getMessageProperties().setExpiration(String.valueOf(ttl.toMillis()));
                return message;
            });
        }

        return builder.build();
    }

}

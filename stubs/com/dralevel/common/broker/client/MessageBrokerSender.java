/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.sender.MessageSender;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.common.json.mapper.JsonHelper;

import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

/**
 * Publishes requests as JSON to the request exchange, the topic being the routing key.
 */
public class MessageBrokerSender implements MessageSender<RequestMessage> {

    private final RabbitTemplate template;

    public MessageBrokerSender(MessageBrokerConnection connection) {
        new RabbitAdmin(connection.getConnectionFactory())
                .declareExchange(new DirectExchange(ExchangeType.REQUEST.getExchangeName()));
        template = new RabbitTemplate(connection.getConnectionFactory());
        template.setExchange(ExchangeType.REQUEST.getExchangeName());
        template.setMessageConverter(new Jackson2JsonMessageConverter(JsonHelper.MAPPER));
    }

    @Override
    public void send(RequestMessage message, String topic) {
        if (message.getMessagePostProcessor() == null) {
            template.convertAndSend(topic, message);
        } else {
            template.convertAndSend(topic, message, message.getMessagePostProcessor());
        }
    }

    @Override
    public void stop() {
        template.stop();
    }
}

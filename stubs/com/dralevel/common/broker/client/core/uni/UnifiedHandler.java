/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.uni;

import com.dralevel.common.broker.client.MessageBrokerClient;
import com.dralevel.common.json.mapper.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each JSON message by its type to the first handler whose predicate takes that type.
 */
public final class UnifiedHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnifiedHandler.class);

    private final List<Route<?>> routes;

    private UnifiedHandler(List<Route<?>> routes) {
        this.routes = routes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void handle(MessageBrokerClient brokerClient, byte[] message) throws IOException {
        JsonNode tree = JsonHelper.MAPPER.readTree(message);
        String type = tree.path("type").asText();
        routes.stream()
                .filter(route -> route.typePredicate().test(type))
                .findFirst()
                .ifPresentOrElse(route -> route.handle(brokerClient, tree),
                        () -> LOGGER.warn("No handler for message type '{}', message dropped", type));
    }

    private record Route<M>(Class<M> messageClass, BiConsumer<MessageBrokerClient, M> handler,
                            Predicate<String> typePredicate) {

        void handle(MessageBrokerClient brokerClient, JsonNode tree) {
            handler.accept(brokerClient, JsonHelper.MAPPER.convertValue(tree, messageClass));
        }
    }

    public static final class Builder {

        private final List<Route<?>> routes = new ArrayList<>();

        public <M> Builder addResponseHandler(Class<M> messageClass, BiConsumer<MessageBrokerClient, M> handler,
                                              Predicate<String> typePredicate) {
            routes.add(new Route<>(messageClass, handler, typePredicate));
            return this;
        }

        public UnifiedHandler build() {
            return new UnifiedHandler(List.copyOf(routes));
        }
    }
}

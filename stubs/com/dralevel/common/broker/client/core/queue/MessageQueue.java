/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.queue;

import java.util.List;

/**
 * A queue and the routing keys that bind it.
 */
public interface MessageQueue {

    List<String> getRoutingKeys();
}

/*
 * Stand-in for the maker's common library (com.dralevel.common), which no registry serves: written from
 * its callers in this project, with only the members they use.
 */
package com.dralevel.common.broker.client.core.uni;

/**
 * Gives the handler that a queue's messages go to.
 */
public interface UnifiedMessageHandler {

    UnifiedHandler getHandler();
}

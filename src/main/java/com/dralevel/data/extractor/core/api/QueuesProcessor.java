package com.dralevel.data.extractor.core.api;

/**
 * Interface {@link QueuesProcessor}
 * defines queues processing facilities.
 *
 */
public interface QueuesProcessor {

    /**
     * Creates new queues
     * with some unique IDs.
     *
     * @param objectId - the unique object entity queue ID
     * @return response queue name
     */
    String create(Long objectId);

    /**
     * Removes queue by it's objectId.
     *
     * @param objectId - the unique object entity queue ID
     */
    void remove(Long objectId);

    /**
     * Removes all queues.
     */
    void removeAll();

    /**
     * Stops queues processing.
     */
    void stop();
}

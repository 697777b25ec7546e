/*
 * Checks whether a remote resource is reachable and reports the result to the heartbeat framework
 * as success or failure events. Each run builds a new EsniClient from the resource's current
 * heartbeat connection string and name, calls checkAlive, and turns a positive answer, a negative
 * answer or any exception into the matching event.
 */
package com.mirovio.cms.esni;

import com.mirovio.cms.esni.client.EsniClient;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import org.apache.log4j.Logger;

public class EsniHBS extends AbstractHeartBeatStrategy implements Runnable {

    private final static Logger LOGGER = Logger.getLogger(EsniHBS.class);

    /**
     * Returning this instance as the command means each heartbeat tick executes run() below, which
     * reads the resource through getResource() at that moment.
     */
    @Override
    protected Runnable getHeartBeatCommand() {
        return this;
    }

    @Override
    public void run() {
        Resource resource = getResource();
        String heartbeatString = resource.getHeartbeatConnectionString();
        String name = resource.getName();
        LOGGER.debug(String.format("Checking heartbeat for %s with %s", name, heartbeatString));
        EsniClient esniClient;
        // Client construction sits inside the try so a MalformedURLException from a bad connection
        // string ends as a failure event rather than escaping run().
        try {
            esniClient = new EsniClient(heartbeatString, name);
            if (esniClient.checkAlive()) {
                LOGGER.debug(String.format("Heart beat for %s is successful.", name));
                fireHeartBeatSuccessEvent(createHBEvent(String.format("Heart beat for %s is successful.", name)));
            } else {
                // A non-success status from checkAlive produces a failure event without an error
                // log line, unlike the exception branch.
                fireHeartBeatFailureEvent(createHBEvent(String.format("Heart beat for %s not available.", name)));
            }
        } catch (Exception e) {
            String hbFailedMsg = String.format("Error occurred when checking heart beat for %s: %s", name, e.getMessage());
            LOGGER.error(hbFailedMsg, e);
            fireHeartBeatFailureEvent(createHBEvent(hbFailedMsg));
        }
    }

    /**
     * Every event carries this strategy as its source and the resource as looked up when the event
     * is built.
     */
    private ResourceHeartBeatEvent createHBEvent(String message) {
        return new ResourceHeartBeatEvent(this, getResource(), message);
    }
}

/*
 * Tests the NotificationHBS heartbeat against a local StandInHttpServer on a free port. Each beat
 * must report exactly one outcome to its listeners: true when the URL answers, false for an error
 * status or a port nobody listens on.
 */
package com.mirovio.cms.device.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirovio.cms.standin.StandInHttpServer;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationHBSTest {

    private static StandInHttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandInHttpServer(0);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * A fresh strategy per call keeps listeners from earlier calls out of the outcomes, and the
     * size check fails on zero or several reports.
     */
    private static boolean beat(String heartbeatUrl) {
        NotificationHBS strategy = new NotificationHBS();
        strategy.setResource(new Resource("ecms", heartbeatUrl));
        List<Boolean> outcomes = new ArrayList<>();
        strategy.addListener((event, success) -> outcomes.add(success));
        strategy.beat();
        assertEquals(1, outcomes.size());
        return outcomes.get(0);
    }

    @Test
    void reachableResourceBeatsSuccessfully() {
        assertEquals(true, beat("http://localhost:" + server.getPort() + "/"));
    }

    @Test
    void errorStatusOrDownServerFails() throws Exception {
        // The running server answers "/missing" with an error status.
        assertEquals(false, beat("http://localhost:" + server.getPort() + "/missing"));
        // Starting and then stopping this server gives a port that no longer listens, so the
        // beat's connection is refused.
        StandInHttpServer down = new StandInHttpServer(0);
        down.start();
        down.stop();
        assertEquals(false, beat("http://localhost:" + down.getPort() + "/"));
    }
}

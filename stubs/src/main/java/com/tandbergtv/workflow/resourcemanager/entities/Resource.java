// Stand-in for the workflow engine's resource: a named device with the connection string its heartbeat checks.
package com.tandbergtv.workflow.resourcemanager.entities;

public class Resource {

    private final String name;
    private final String heartbeatConnectionString;

    public Resource(String name, String heartbeatConnectionString) {
        this.name = name;
        this.heartbeatConnectionString = heartbeatConnectionString;
    }

    public String getName() {
        return name;
    }

    public String getHeartbeatConnectionString() {
        return heartbeatConnectionString;
    }
}

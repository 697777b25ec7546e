// Stand-in for the workflow engine's heartbeat event: which resource, what was said, and the error if any.
package com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat;

import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.util.EventObject;

public class ResourceHeartBeatEvent extends EventObject {

    private final transient Resource resource;
    private final String message;
    private final Throwable error;

    public ResourceHeartBeatEvent(Object source, Resource resource, String message) {
        this(source, resource, message, null);
    }

    public ResourceHeartBeatEvent(Object source, Resource resource, String message, Throwable error) {
        super(source);
        this.resource = resource;
        this.message = message;
        this.error = error;
    }

    public Resource getResource() {
        return resource;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "resource=" + resource.getName() + ", message=" + message + (error == null ? "" : ", error=" + error);
    }
}

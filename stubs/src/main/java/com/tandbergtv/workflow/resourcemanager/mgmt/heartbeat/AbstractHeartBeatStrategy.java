// Stand-in for the workflow engine's heartbeat strategy base: the engine gives it a resource, runs its command once
// a beat, and hears the success or failure events it fires.
package com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat;

import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractHeartBeatStrategy {

    /** Hears each heartbeat event, with whether the beat succeeded. */
    public interface Listener {
        void heartBeat(ResourceHeartBeatEvent event, boolean success);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Resource resource;

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The engine's entry: runs one beat. */
    public void beat() {
        getHeartBeatCommand().run();
    }

    protected abstract Runnable getHeartBeatCommand();

    protected void fireHeartBeatSuccessEvent(ResourceHeartBeatEvent event) {
        listeners.forEach(listener -> listener.heartBeat(event, true));
    }

    protected void fireHeartBeatFailureEvent(ResourceHeartBeatEvent event) {
        listeners.forEach(listener -> listener.heartBeat(event, false));
    }
}

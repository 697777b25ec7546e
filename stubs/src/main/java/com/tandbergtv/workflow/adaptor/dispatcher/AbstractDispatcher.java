// Stand-in for the workflow engine's dispatcher base: it holds the configuration and destination, and the engine
// hands each message in through dispatch.
package com.tandbergtv.workflow.adaptor.dispatcher;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;

public abstract class AbstractDispatcher {

    private IDispatcherConfiguration configuration;
    private IDestination destination;

    protected AbstractDispatcher() {
    }

    protected AbstractDispatcher(IDispatcherConfiguration configuration, IDestination destination) {
        this.configuration = configuration;
        this.destination = destination;
    }

    public IDestination getDestination() {
        return destination;
    }

    /** The engine's entry: runs the operation on the message and returns the reply. */
    public WorkflowMessage dispatch(WorkflowMessage message) {
        return performOperation(message);
    }

    protected abstract WorkflowMessage performOperation(WorkflowMessage message);
}

package com.mirovio.cms.device.adapter;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

/**
 * Base of the device dispatchers: where the destination is reached, and the nack reply.
 */
public abstract class AbstractMessageDispatcher extends AbstractDispatcher {

    protected AbstractMessageDispatcher() {
        super();
    }

    protected AbstractMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /** The destination's URL; empty when the destination is not an HTTP device. */
    protected String getConnectString() {
        return getDestination() instanceof HTTPDevice ? ((HTTPDevice) getDestination()).getUrl() : "";
    }

    protected String getResourceName() {
        return getDestination().getName();
    }

    protected WorkflowMessage generateNackMessage(WorkflowMessage request, String text) {
        return WorkflowMessageFactory.createNackMessage(request, text);
    }
}

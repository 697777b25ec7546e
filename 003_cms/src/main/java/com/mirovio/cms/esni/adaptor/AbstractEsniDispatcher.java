/*
 * Base for the dispatchers that call the resource service: subclasses call getEsniClient() inside
 * performOperation to get a client bound to the configured connect string and resource name.
 */
package com.mirovio.cms.esni.adaptor;

import com.mirovio.cms.device.adapter.AbstractMessageDispatcher;
import com.mirovio.cms.esni.client.EsniClient;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;

import java.net.MalformedURLException;

public abstract class AbstractEsniDispatcher extends AbstractMessageDispatcher {

    protected AbstractEsniDispatcher() {
        super();
    }

    protected AbstractEsniDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /**
     * A new client, with its own retry policy and HTTP client, is built on every call, so
     * configuration changes apply to the next operation.
     */
    protected EsniClient getEsniClient() throws MalformedURLException {
        return new EsniClient(getConnectString(), getResourceName());
    }

}

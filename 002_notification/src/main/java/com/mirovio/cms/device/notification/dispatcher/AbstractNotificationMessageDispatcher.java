package com.mirovio.cms.device.notification.dispatcher;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the notification dispatchers: reads list values of the workflow message.
 */
public abstract class AbstractNotificationMessageDispatcher extends AbstractDispatcher {

    protected AbstractNotificationMessageDispatcher() {
        super();
    }

    protected AbstractNotificationMessageDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    /**
     * The comma-separated value of key, each item trimmed; empty when the value is absent or blank.
     */
    protected List<String> getListParameter(WorkflowMessage workflowMessage, String key) {
        List<String> items = new ArrayList<>();
        String value = workflowMessage.getValue(key);
        if (StringUtils.isNotBlank(value)) {
            for (String item : value.split(",")) {
                items.add(item.trim());
            }
        }
        return items;
    }
}

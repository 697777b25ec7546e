// Stand-in for the engine's communication helpers that read and check the values of a workflow message.
package com.tandbergtv.watchpoint.communication;

import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class Util {

    private Util() {
    }

    /** Throws IllegalArgumentException naming every key whose value is missing or blank. */
    public static void validateRequired(WorkflowMessage message, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (StringUtils.isBlank(message.getValue(key))) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Required values are missing or blank: " + missing);
        }
    }

    /** The value with surrounding white space removed, or null when absent. */
    public static String getStringValueTrimmed(WorkflowMessage message, String key) {
        return StringUtils.trim(message.getValue(key));
    }

    /** The value as a number, or null when absent or blank. */
    public static Long getLongValue(WorkflowMessage message, String key) throws DispatcherException {
        String value = getStringValueTrimmed(message, key);
        try {
            return StringUtils.isEmpty(value) ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new DispatcherException("The value of " + key + " is not a number: " + value, e);
        }
    }
}

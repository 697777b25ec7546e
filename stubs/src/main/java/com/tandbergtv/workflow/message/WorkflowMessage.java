// Stand-in for the workflow engine's message: named values, and for a reply whether it is an ack or a nack and why.
package com.tandbergtv.workflow.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowMessage {

    public enum Type {
        REQUEST, ACK, NACK
    }

    private final Type type;
    private final String nackText;
    private final Map<String, String> values = new LinkedHashMap<>();

    public WorkflowMessage() {
        this(Type.REQUEST, null);
    }

    WorkflowMessage(Type type, String nackText) {
        this.type = type;
        this.nackText = nackText;
    }

    public void putValue(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public Type getType() {
        return type;
    }

    public String getNackText() {
        return nackText;
    }

    @Override
    public String toString() {
        return type + (nackText == null ? "" : " (" + nackText + ")") + " " + values;
    }
}

// Stand-in for the workflow engine's factory of replies to a request message.
package com.tandbergtv.workflow.message;

public final class WorkflowMessageFactory {

    private WorkflowMessageFactory() {
    }

    public static WorkflowMessage createAckMessage(WorkflowMessage request) {
        return new WorkflowMessage(WorkflowMessage.Type.ACK, null);
    }

    public static WorkflowMessage createNackMessage(WorkflowMessage request, String text) {
        return new WorkflowMessage(WorkflowMessage.Type.NACK, text);
    }
}

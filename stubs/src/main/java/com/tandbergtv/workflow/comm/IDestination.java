// Stand-in for the workflow engine's destination of a dispatched message: the resource it goes to.
package com.tandbergtv.workflow.comm;

public interface IDestination {

    String getName();
}

// Stand-in for the workflow engine's dispatcher configuration; the project's dispatchers only pass it on.
package com.tandbergtv.workflow.adaptor.conf;

public interface IDispatcherConfiguration {
}

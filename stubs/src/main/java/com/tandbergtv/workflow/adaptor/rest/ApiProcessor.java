// Stand-in for the workflow engine's API processor contract: the engine hands a plug-in its extension parameters and the request body.
package com.tandbergtv.workflow.adaptor.rest;

import java.util.Map;

public interface ApiProcessor {

    Map<String, Object> process(Map<String, String> extensionParameter, String requestBody);

    String getApiDescription(Map<String, String> map);
}

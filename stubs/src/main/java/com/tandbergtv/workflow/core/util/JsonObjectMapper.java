// Stand-in for the workflow engine's JSON helper, written with Jackson.
package com.tandbergtv.workflow.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonObjectMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonObjectMapper() {
    }

    public static String toJsonString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }
}

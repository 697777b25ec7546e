package com.mirovio.cms.customizedapi.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.tandbergtv.workflow.adaptor.rest.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Splits a JSON array of ad placements into one variable map each, dropping any ad id already seen
 * within the last 120 seconds.
 */
public class AdMissedPlacementApiProcessor extends MultipleWOApiProcessor {
    private static final Logger logger = Logger.getLogger(AdMissedPlacementApiProcessor.class);
    private static final String MEDIA_FILE_KEY = "media_files";
    private static final String AD_ID = "ad_id";
    // Remembers recently processed ad ids so repeated requests for the same ad are skipped
    private static final Cache<String, String> localCache =
            CacheBuilder.newBuilder()
                    .maximumSize(10000)
                    .expireAfterWrite(120, TimeUnit.SECONDS)
                    .build();

    @Override
    protected List<Map<String, Object>> convertParameters(String input) {
        if (StringUtils.isEmpty(input)) {
            throw new IllegalArgumentException("The input parameter is empty");
        }
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            List<Map<String, Object>> variablesList = OBJECT_MAPPER.readValue(input, List.class);
            for (int i=0;i<variablesList.size();i++) {
                Map<String,Object> variableMap = variablesList.get(i);
                String adID = (String) variableMap.get(AD_ID);
                if (adID == null) {
                    throw new BadRequestException(new IllegalArgumentException("An ad placement has no " + AD_ID));
                }
                // Checks and marks in one step, so concurrent requests with the same ad_id process it once.
                String cache = localCache.asMap().putIfAbsent(adID, "true");
                if (StringUtils.isEmpty(cache)) {
                    // Marking before conversion also drops a repeated ad_id later in the same
                    // array, and the mark stays even if the serialization below fails.
                    // Replaces media_files with its JSON text, so downstream receives a string.
                    variableMap.put(MEDIA_FILE_KEY, OBJECT_MAPPER.writeValueAsString(variableMap.get(MEDIA_FILE_KEY)));
                    resultList.add(variableMap);
                } else {
                    logger.info("The same ad was processed in last 2 minutes, ignore this request. id: "+adID);
                }
            }
            // Empty when every ad was a recent duplicate.
            return resultList;
        } catch (JsonProcessingException e) {
            // Malformed JSON is reported as a bad request.
            throw new BadRequestException(e);
        }
    }
}

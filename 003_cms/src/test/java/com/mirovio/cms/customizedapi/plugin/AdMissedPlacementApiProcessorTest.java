/*
 * Tests AdMissedPlacementApiProcessor, which starts one work order per ad placement in a JSON
 * array body. It remembers ad ids between requests, so a repeated ad is skipped both within one
 * body and in a later one. Each placement's media_files array reaches the work order as its JSON
 * text. Random UUIDs keep the ad ids apart from those used by other tests.
 */
package com.mirovio.cms.customizedapi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper.WorkOrder;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AdMissedPlacementApiProcessorTest {

    private final AdMissedPlacementApiProcessor processor = new AdMissedPlacementApiProcessor();

    /**
     * Returns only the work orders this call appended to the helper's shared list.
     */
    private List<WorkOrder> process(String body) {
        int before = ApiProcessorHelper.getWorkOrders().size();
        processor.process(Map.of("selectorKey", "missed-ad"), body);
        List<WorkOrder> all = ApiProcessorHelper.getWorkOrders();
        return all.subList(before, all.size());
    }

    private static String placement(String adId) {
        return "{\"ad_id\":\"" + adId + "\",\"media_files\":[{\"url\":\"" + adId + ".mp4\"}]}";
    }

    @Test
    void startsOneWorkOrderPerNewAdAndSkipsAdsSeenInAnEarlierRequest() {
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();

        List<WorkOrder> started = process("[" + placement(first) + "," + placement(second) + "]");
        assertEquals(2, started.size());
        assertEquals("[{\"url\":\"" + first + ".mp4\"}]", started.get(0).variables().get("media_files"));

        // The second ad was already seen in the first request, so only the "new-" ad starts a work
        // order.
        List<WorkOrder> again = process("[" + placement(second) + "," + placement("new-" + first) + "]");
        assertEquals(1, again.size());
        assertEquals("new-" + first, again.get(0).variables().get("ad_id"));
    }

    @Test
    void repeatedAdWithinOneRequestIsStartedOnce() {
        String adId = UUID.randomUUID().toString();
        assertEquals(1, process("[" + placement(adId) + "," + placement(adId) + "]").size());
    }
}

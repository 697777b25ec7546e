/*
 * Tests MultipleWOApiProcessor, which takes the configured settings and a JSON array body and
 * starts work orders through ApiProcessorHelper. The helper's getWorkOrders list is shared by all
 * tests, so each test looks only at the entries its own call appended. The tests check that each
 * array element becomes one work order in array order, with the element's fields as variables, and
 * that the ids come back as createIds. They also check that an empty body, a non-array body, a
 * refused priority or a missing selectorKey fails, and that an empty array starts nothing.
 */
package com.mirovio.cms.customizedapi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper.WorkOrder;
import com.tandbergtv.workflow.adaptor.rest.BadRequestException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MultipleWOApiProcessorTest {

    private final MultipleWOApiProcessor processor = new MultipleWOApiProcessor();

    @Test
    void startsOneWorkOrderPerEntryInOrder() {
        Map<String, Object> result = processor.process(Map.of("selectorKey", "ingest"),
                "[{\"title\":\"a\"},{\"title\":\"b\"}]");

        List<WorkOrder> started = ApiProcessorHelper.getWorkOrders();
        // The shared list still holds orders from earlier tests, so the last two entries are the
        // ones this call started.
        List<WorkOrder> lastTwo = started.subList(started.size() - 2, started.size());
        // createIds lists the new ids in the order their elements appeared in the body.
        assertEquals(List.of(lastTwo.get(0).id(), lastTwo.get(1).id()), result.get("createIds"));
        assertEquals(Map.of("title", "a"), lastTwo.get(0).variables());
        assertEquals(Map.of("title", "b"), lastTwo.get(1).variables());
        assertEquals("ingest", lastTwo.get(1).selectorKey());
        // No priority was configured, so the work order carries P20.
        assertEquals("P20", lastTwo.get(1).priority());
    }

    @Test
    void rejectsBadBodiesAndConfiguration() {
        Map<String, String> configured = Map.of("selectorKey", "ingest");
        assertThrows(IllegalArgumentException.class, () -> processor.process(configured, ""));
        // A JSON object instead of an array is rejected with BadRequestException, while the empty
        // body above gives IllegalArgumentException.
        assertThrows(BadRequestException.class, () -> processor.process(configured, "{\"title\":\"a\"}"));
        assertThrows(IllegalArgumentException.class,
                () -> processor.process(Map.of("selectorKey", "ingest", "priority", "P21"), "[{}]"));
        // Without selectorKey, a body with an element is refused.
        assertThrows(IllegalArgumentException.class, () -> processor.process(Map.of(), "[{}]"));
    }

    @Test
    void emptyArrayStartsNothing() {
        int before = ApiProcessorHelper.getWorkOrders().size();
        // With no elements, the missing selectorKey raises nothing, unlike the "[{}]" case, and
        // the result map is empty.
        assertTrue(processor.process(Map.of(), "[]").isEmpty());
        assertEquals(before, ApiProcessorHelper.getWorkOrders().size());
    }
}

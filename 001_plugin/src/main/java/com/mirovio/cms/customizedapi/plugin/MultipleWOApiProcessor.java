package com.mirovio.cms.customizedapi.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessor;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper;
import com.tandbergtv.workflow.adaptor.rest.BadRequestException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * MultipleWOApiProcessor common extension for creating multiple Work orders
 * 
 *
 */
public class MultipleWOApiProcessor implements ApiProcessor {
	
	protected static final String PARAMETER_TEMPLATE_SELECTOR_KEY = "selectorKey";
	protected static final String PARAMETER_PRIORITY = "priority";
	protected static final String DEFAULT_PRIORITY_VALUE = "P20";
	protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private static final Logger logger = Logger.getLogger(MultipleWOApiProcessor.class);

	@Override
	public final Map<String, Object> process(final Map<String, String> extensionParameter, final String requestBody) {
		logger.debug("Request body in MultipleWOApiProcessor: " + requestBody);		
		List<Map<String, Object>> templateParameters = convertParameters(requestBody);
		return processRequest(extensionParameter, templateParameters);
	}

	/** {@inheritDoc} */
	@Override
	public String getApiDescription(final Map<String, String> map) {
		return null;
	}

	/**
	 * Requests in JSON format are converted into the collection of the whole
	 * parameters.
	 *
	 * @param requestBody
	 *            Request body
	 * @return The list of map containing as much template parameters as work orders
	 *         to create
	 * @throws BadRequestException
	 *             Json processing failed.
	 */
	protected List<Map<String, Object>> convertParameters(final String requestBody) {
		// A null or empty body fails with IllegalArgumentException, not BadRequestException.
		if (StringUtils.isEmpty(requestBody)) {
			throw new IllegalArgumentException("The input parameter is empty");
		}
		try {
			// The body must be a JSON array; any other top-level value fails here as a bad
			// request. Element types are not checked.
			return OBJECT_MAPPER.readValue(requestBody, List.class);
		} catch (final JsonProcessingException e) {			
			logger.error("Json Processing Failed, RequestBody: " + requestBody, e);
			throw new BadRequestException(e);
		}
	}

	/**
	 * Sending messages to the workflow execution process
	 *
	 * @param extensionParameter
	 *            Extended parameter key value map
	 * @param variablesList
	 *            List of template parameter maps, one per work order
	 * @return Map holding the created ids under "createIds", empty when there is
	 *         nothing to create
	 */
	protected Map<String, Object> processRequest(final Map<String, String> extensionParameter,
			List<Map<String, Object>> variablesList) {
		final Map<String, Object> result = new HashMap<String, Object>(2);
		// An empty request returns an empty map before the priority and selector key are checked,
		// so a misconfigured plugin goes unnoticed until a non-empty list arrives.
		if (variablesList == null || variablesList.isEmpty())
			return result;
		logger.info("The valid size of variablesList after converting: " + variablesList.size());
		String templateSelectorKey = extensionParameter.get(MultipleWOApiProcessor.PARAMETER_TEMPLATE_SELECTOR_KEY);
		// A missing or empty priority falls back to P20.
		String priority = StringUtils.defaultIfEmpty(extensionParameter.get(MultipleWOApiProcessor.PARAMETER_PRIORITY),
				DEFAULT_PRIORITY_VALUE);

		if (!validatePriority(priority)) {
			throw new IllegalArgumentException(
					"The priority is not configured correctly in plugin, please check the plugin.xml");
		}

		if (StringUtils.isEmpty(templateSelectorKey)) {
			throw new IllegalArgumentException(
					"The template selector key is not configured correctly in plugin, please check the plugin.xml");
		}
		LinkedList<String> createIds = new LinkedList<String>();
		for (Map<String, Object> variables : variablesList) {
			// One work order is sent per entry, with ids kept in request order. If a send throws,
			// earlier work orders are already sent and no ids are returned.
			String createId = ApiProcessorHelper.sendWorkflowMessage(null, templateSelectorKey, priority, variables);
			createIds.add(createId);
		}
		result.put("createIds", createIds);
		return result;
	}
	
	/** Accepts priorities of the form P1 to P20. */
	private static boolean validatePriority(final String arg) {
		boolean result = false;
		String regex = "^P\\d{1,2}$";
		
		if(arg.matches(regex)) {
			// The regex allows only one or two digits, so parsing cannot overflow; "P05" reads as
			// 5 and passes, while "P0" and "P21" to "P99" fail.
			int priority = Integer.parseInt(arg.replace("P", ""));
			if(priority > 0 && priority < 21)
			result = true;
		}
		return result;
	}
}

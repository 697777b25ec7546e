/*
 * Checks that a resource is reachable by sending an HTTP GET to its heartbeat connection string,
 * and reports the result as a heartbeat success or failure event. The GET carries extra headers
 * read from notification properties under the resource's name. run stores that name in a field
 * that assembleHeader reads later, so the name must be set before any headers are built. Errors
 * from sending or validating the request only turn the result false. Errors from the header lookup
 * reach run's catch.
 */
package com.mirovio.cms.device.notification;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.mirovio.cms.device.notification.util.NotificationProperties;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.util.HttpMethod;
import com.mirovio.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotificationHBS extends AbstractHeartBeatStrategy implements Runnable {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(NotificationHBS.class));

	private String name;
	/**
	 * Built once per strategy instance with certificate SSL mode, then reused by each run on this
	 * instance.
	 */
	private CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder().sslMode(SSLMode.CERT).build();

	@Override
	public void run() {

		final Resource hbResource = getResource();
		final String heartbeatString = hbResource.getHeartbeatConnectionString();
		// Must be set before getContent runs, because assembleHeader reads this field to key the
		// property lookup.
		name = hbResource.getName();
		// An exception escaping getContent, such as ObjectLoadingException from the header lookup,
		// is logged and fires a failure event.
		try {
			if (getContent(heartbeatString)) {
				logger.debug("NotificationHBS.run... HB for " + name + " is Successful");
				fireHeartBeatSuccessEvent(createEvent(null, null));
			} else {
				fireHeartBeatFailureEvent(createEvent(null, null));
			}
		} catch (Exception ex) {
			logger.error("Failure in the HeartBeat Monitoring Thread for " + name, ex);
			fireHeartBeatFailureEvent(createEvent(ex.getMessage(), ex));
		}

	}

	/**
	 * Hands the strategy itself to the heartbeat framework as the command, so run is the code that
	 * runs for each beat.
	 */
	protected Runnable getHeartBeatCommand() {
		return this;
	}

	/**
	 * Returns true only when the request is sent and validateResponse throws nothing. An exception
	 * from either is logged and becomes false. assembleHeader is called outside the try, so its
	 * ObjectLoadingException goes to the caller.
	 */
	private boolean getContent(final String heartbeatString) throws ObjectLoadingException {
		boolean isSucceeded = true;

		Map<String, String> header = assembleHeader();
		logger.debug("Attempting to make HTTP(s) Get call with url: " + heartbeatString
				+ " headers: " + header);
		try {
			ResponseEntity responseEntity = httpClient.sendHttpRequest(heartbeatString, null, HttpMethod.GET, header);
			httpClient.validateResponse(responseEntity);

		} catch (final Exception ex) {
			logger.error("Getting connection by heartbeatString failure: " + ex.getMessage(), ex);
			isSucceeded = false;
		}
		return isSucceeded;

	}
	
	private ResourceHeartBeatEvent createEvent(final String msg, final Throwable error) {
		return new ResourceHeartBeatEvent(this, getResource(), msg, error);
	}

	private Map<String, String> assembleHeader() throws ObjectLoadingException {
		Map<String, String> header = new HashMap<>();

		// Reads only the heartbeat-specific key prefix, so these headers are configured apart from
		// the ones used for notifications.
		Map<String, String> propertyMap = NotificationProperties
				.getStringPropertyByPrefix(name, "notification.header.heartbeat.keyvalue");
		if (!propertyMap.isEmpty())
			header.putAll(propertyMap);

		return header;
	}

	
}

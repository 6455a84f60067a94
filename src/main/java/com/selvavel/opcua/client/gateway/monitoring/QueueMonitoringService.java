/*
 * Detects steadily growing queues. report stores each size sample in a six-slot ring buffer per
 * queue name. Once the gateway is fully initialized, a CRITICAL alarm is raised on the gateway
 * device when the six latest samples strictly increase. After that, the next report that breaks
 * the rise clears alarms of that type. Three maps keyed by queue name share the state: the sample
 * window, the index of the newest sample, and whether an alarm was raised.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.sdk.client.alarm.AlarmFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class QueueMonitoringService {

	private static final Logger log = LoggerFactory.getLogger(QueueMonitoringService.class);

	static final int WINDOW_SIZE = 6;

	@Autowired
	private ApplicationContext ctx;

	private Map<String, ArrayList<Integer>> queueMetrics = new HashMap<>();
	private Map<String, Integer> queueWindowIndex = new HashMap<>();
	private Map<String, Boolean> queueAlarmRaised = new HashMap<>();

	/**
	 * Null arguments are ignored. getWindow creates all per-queue entries on the first report, so
	 * the containsKey check that follows passes after it. The index is advanced before writing, so
	 * a new queue's first sample goes to slot 1. Any exception is logged and not rethrown to the
	 * caller.
	 */
	public void report(String queue, Integer size) {
		try {
			if (size == null || queue == null)
				return;

			ArrayList<Integer> window = getWindow(queue);
			if (!queueWindowIndex.containsKey(queue)) {
				log.debug("Queue [{}] does not exist", queue);
				return;
			}
			int prevIndex = queueWindowIndex.get(queue);
			int index = nextIndex(prevIndex);

			queueWindowIndex.put(queue, index);
			if (!Objects.isNull(window)) {
				window.set(index, size);
				dumpWindow(queue);
				raiseAlarmIfNeeded(queue);
			} else {
				log.debug("No window yet");
			}
		} catch (Exception e) {
			log.error("Exception in QueueMonitoringService", e);
		}
	}

	/**
	 * Lazily creates a window of six null slots, a newest-sample index of 0 and an alarm flag of
	 * false for an unknown queue.
	 */
	private ArrayList<Integer> getWindow(String queue) {
		if (!queueMetrics.containsKey(queue)) {
			ArrayList<Integer> window = new ArrayList<>(WINDOW_SIZE);
			for (int i = 0; i < WINDOW_SIZE; i++) {
				window.add(null);
			}
			queueMetrics.put(queue, window);
			queueWindowIndex.put(queue, 0);
			queueAlarmRaised.put(queue, false);
		}
		return queueMetrics.get(queue);
	}

	/**
	 * The repository and manager beans are looked up from the context on every call. Nothing
	 * happens until the gateway is fully initialized. The alarm is raised again on each report
	 * while growth continues, because shouldRaiseAlarm does not consult the raised flag.
	 */
	private void raiseAlarmIfNeeded(String queue) {
		AlarmRepository alarmRepository = ctx.getBean(AlarmRepository.class);
		GatewayManager gatewayManager = ctx.getBean(GatewayManager.class);

		if (gatewayManager.getGatewayDetails().isFullyInitialized()) {
			if (shouldRaiseAlarm(queue)) {
				log.warn("Raising queue growth alarm for queue: " + queue);
				dumpWindow(queue);
				alarmRepository.create(gatewayManager.getGatewayDetails().getGatewayDevice().getId(),
						"c8y_ua_GatewayQueueGrowth_" + queue, SelvavelSeverities.CRITICAL.name(), queue
								+ " is constantly growing! Possible memory overflow which will result in gateway crash!");
				queueAlarmRaised.put(queue, true);

			} else if (queueAlarmRaised.containsKey(queue) && queueAlarmRaised.get(queue)) {
				AlarmFilter filter = new AlarmFilter().bySource(gatewayManager.getGatewayDetails().getGatewayDevice().getId())
							.byType("c8y_ua_GatewayQueueGrowth_" + queue);
				alarmRepository.clearAlarmsByFilter(filter);
				queueAlarmRaised.put(queue, false);
			}
		}
	}

	/**
	 * Walks back five adjacent pairs from the newest sample, and any null slot or non-increase
	 * returns false. Oldest to newest, 1,2,3,4,5,6 returns true, while 1,2,3,3,5,6 returns false
	 * at 3 <= 3. Since slots start as null, at least six reports are needed before an alarm can be
	 * raised.
	 */
	private boolean shouldRaiseAlarm(String queue) {
		boolean shouldRaise = true;
		ArrayList<Integer> window = getWindow(queue);
		int currentIndex = queueWindowIndex.get(queue);

		for (int i = 0; i < (WINDOW_SIZE - 1); i++) {
			int prevIndex = prevIndex(currentIndex);

			if ((window.get(currentIndex) != null) && (window.get(prevIndex) != null)) {
				if (window.get(currentIndex) <= window.get(prevIndex)) {
					shouldRaise = false;
					break;
				}
			} else {
				shouldRaise = false;
				break;
			}
			currentIndex = prevIndex;
		}
		return shouldRaise;
	}

	/**
	 * Logs the window at debug level from the newest sample back to the oldest, wrapping around
	 * the ring.
	 */
	private void dumpWindow(String queue) {
		ArrayList<Integer> window = getWindow(queue);
		int index = queueWindowIndex.get(queue);

		for (int i = 0; i < WINDOW_SIZE; i++) {
			log.debug("   " + queue + "[" + index + "] = " + window.get(index));
			index = prevIndex(index);
		}
	}

	/**
	 * Steps backward with wrap-around: 0 becomes 5.
	 */
	private int prevIndex(int index) {
		if (index > 0) {
			return index - 1;
		}
		return (WINDOW_SIZE - 1);
	}

	/**
	 * Steps forward with wrap-around: 5 becomes 0.
	 */
	private int nextIndex(int index) {
		if (++index >= WINDOW_SIZE) {
			return 0;
		}
		return index;
	}
}

/*
 * Listens to one OPC UA client for one server and logs shutdown notices, state transitions and
 * status heartbeats. A transition into CommunicationFault also increments the failed-connection
 * counter in the monitoring MBean, keyed by the server's name. Prototype scope gives each server
 * its own instance, built through the constructor with its identifier and the shared MBean.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.listener.OpcuaClientListener;
import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = "prototype")
public class OpcuaServerStateChangeListener implements OpcuaClientListener {
	
	private static final Logger log = LoggerFactory.getLogger(OpcuaServerStateChangeListener.class);
	
	static final String SERVER_NOT_RUNNING_ALARM_SEVERITY = "CRITICAL";
	
	private final ServerIdentifier serverIdentifier;
	private final ServerMonitoringMBean mbean;
	
	@Override
	public void onShutdown(OpcuaClient uaClient, long secondsTillShutdown, LocalizedText shutdownReason) {
		log.warn("Server {} shutdown in {} seconds. Reason: {}", serverIdentifier, secondsTillShutdown, shutdownReason.getText()); 
	}
	
	@Override
	public void onStateChange(OpcuaClient uaClient, ServerState oldState, ServerState newState) {
		log.info("Server {} state changed from {} to {}", serverIdentifier, oldState, newState);
		// Only a transition into CommunicationFault is counted; all other states are just logged.
		// newState must be non-null for equals to be called.
		if(newState.equals(ServerState.CommunicationFault)) {
			log.debug("Got a connection fault. Increasing failed connection attempts for server {}", serverIdentifier.getName());
			mbean.increaseFailedConnectionAttemptsForServer(serverIdentifier.getName());
		}
	}

	@Override
	public void onStatusChange(OpcuaClient uaClient, ServerStatusDataType serverStatusDataType, StatusCode statusCode) {
		// A null status object is logged with a null state instead of failing, so heartbeats
		// without status data still appear at debug level.
		log.debug("Heartbeat on server {}:  server state: {}, status code: {}", serverIdentifier, Objects.isNull(serverStatusDataType)? null : serverStatusDataType.getState(), statusCode);
	}

	public OpcuaServerStateChangeListener(ServerIdentifier serverIdentifier, ServerMonitoringMBean mbean) {
		this.serverIdentifier = serverIdentifier;
		this.mbean = mbean;
	}
	
	public ServerIdentifier getServerIdentifier() {
		return serverIdentifier;
	}
	public ServerMonitoringMBean getMbean() {
		return mbean;
	}
}

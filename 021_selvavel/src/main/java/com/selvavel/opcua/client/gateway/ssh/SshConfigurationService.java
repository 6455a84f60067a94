/*
 * Offers interactive SSH shell commands for configuring the gateway. addServer prompts for a
 * server URL, security mode, user authentication and name, shows the resulting ClientConfig, and
 * only after confirmation asks the gateway manager to create a child device for it. checkDT loads
 * the device types stored in the inventory once, then asks the matching service, server by server,
 * which nodes match them and prints each match. fillHeap hands straight off to the debug helper.
 */
package com.selvavel.opcua.client.gateway.ssh;

import c8y.ua.ClientConfig;
import c8y.ua.data.DeviceTypeMappedNode;

import com.selvavel.model.util.ExtensibilityConverter;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.debug.DebugHelper;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.RegularDeviceTypeMatchingService;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.inventory.InventoryFilter;
import com.github.fonimus.ssh.shell.SshShellHelper;
import com.github.fonimus.ssh.shell.commands.SshShellComponent;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.standard.ShellCommandGroup;
import org.springframework.shell.standard.ShellMethod;

@SshShellComponent
@ShellCommandGroup("Configuration")
public class SshConfigurationService {

	private static final Logger log = LoggerFactory.getLogger(SshConfigurationService.class);

	@Autowired
	private SshShellHelper helper;

	@Autowired
	private GatewayManager gatewayManager;

	@Autowired
    private RegularDeviceTypeMatchingService deviceTypeMatchingService;

	@Autowired
    private InventoryRepository inventoryRepository;

	@Autowired
	private DebugHelper debugHelper;

    
	@ShellMethod("Add OPCUA server to gateway")
	public String addServer() {

		// The URL is prefilled so that a blank answer at the prompt keeps it.
		ClientConfig clientConfig = new ClientConfig();

		clientConfig.setServerUrl("opc.tcp://localhost:53530/OPCUA/SimulationServer");
		String value = helper.read("Enter server address ["+clientConfig.getServerUrl()+"]: ");
		// Null or whitespace-only input keeps the default; any other input is stored exactly as
		// typed, without trimming.
		if (value != null && !value.trim().isEmpty()) clientConfig.setServerUrl(value);
		helper.print("Server addrees set to: " + clientConfig.getServerUrl());

		// NONE is the fallback: an answer of "1", null or anything outside the listed cases leaves
		// it unchanged.
		clientConfig.setSecurityMode("NONE");
		helper.print("Available security modes: ");
		helper.print("  1 - NONE");
		helper.print("  2 - BASIC128RSA15_SIGN");
		helper.print("  3 - BASIC128RSA15_SIGN_ENCRYPT");
		helper.print("  4 - BASIC256_SIGN");
		helper.print("  5 - BASIC256_SIGN_ENCRYPT");
		helper.print("  6 - BASIC128RSA15_SIGN");
		helper.print("  7 - BASIC256SHA256_SIGN_ENCRYPT");
		value = helper.read("Choose security mode [1-7]: ");
		// Null is mapped to an empty string because a switch on a null String throws a
		// NullPointerException.
		switch (value == null ? "" : value) {
		case "2":
			clientConfig.setSecurityMode("BASIC128RSA15_SIGN");
			break;
		case "3":
			clientConfig.setSecurityMode("BASIC128RSA15_SIGN_ENCRYPT");
			break;
		case "4":
			clientConfig.setSecurityMode("BASIC256_SIGN");
			break;
		case "5":
			clientConfig.setSecurityMode("BASIC256_SIGN_ENCRYPT");
			break;
		case "6":
			clientConfig.setSecurityMode("BASIC128RSA15_SIGN");
			break;
		case "7":
			clientConfig.setSecurityMode("BASIC256SHA256_SIGN_ENCRYPT");
			break;
		}
		helper.print("Security mode set to: " + clientConfig.getSecurityMode());

		helper.print("Available user authentication modes: ");
		helper.print("  1 - NONE");
		helper.print("  2 - User name and password");
		helper.print("  3 - X509 certificate in JKS keystore");
		value = helper.read("Choose security mode [1-7]: ");
		// Unrecognised input falls into the default branch, so no credentials or keystore settings
		// are put on the config.
		switch (value == null ? "" : value) {
		case "2":
			clientConfig.setUserName(helper.read("Username (optional): "));
			clientConfig.setUserPassword(helper.read("Password (optional): "));
			break;
		case "3":
			clientConfig.setKeystoreBinaryId(helper.read("Selvavel binary ID of the keystore: "));
			clientConfig.setKeystorePass(helper.read("Keystore password: "));
			clientConfig.setCertificatePass(helper.read("Certificate password: "));
			break;
		case "1":
		default:
			// NONE
			break;
		}
		
		// Starting from an empty name forces at least one prompt, and the loop repeats until a
		// non-blank name is entered.
		String name = "";
		while (name.trim().isEmpty())
			name = helper.read("Provide a name for the server: ");
		
		helper.printInfo("Validate configuration...");
		helper.printInfo(clientConfig.toString());

		// Declining returns before anything is sent to the gateway.
		boolean correct = helper.confirm("Is this configuration correct?");
		if (!correct)
			return "Operation canceled";

		// Any exception during device creation is caught: the full stack trace goes to the log and
		// only the message is shown to the user.
		try {
			helper.printInfo("Adding server...");
			ManagedObjectRepresentation deviceMo = gatewayManager.addChildDeviceToGateway(clientConfig, name);
			helper.printSuccess("Device has been created!");
			// The returned text carries the id of the newly created managed object.
			return "New server device ID: " + deviceMo.getId().getValue();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			helper.printError("An error occurred: " + e.getMessage());
			return "See logs for more details";
		}
	}

	@ShellMethod("Check matching device types")
    public String checkDT() {

        // Device types are fetched once and reused for every server, rather than queried again per
        // server.
        List<DeviceType> deviceTypes = getAllDeviceTypes();

        for(ServerIdentifier si : gatewayManager.getGatewayDetails().getServerIdentifiers()) {
            try {
                // Connection or client failures are logged and the loop moves on, so one
                // unreachable server does not stop the check of the others.
                Collection<DeviceTypeMappedNode> matchingNodes = deviceTypeMatchingService.matches(si.getInventoryIdentifier().getValue(), deviceTypes);
                for(DeviceTypeMappedNode node : matchingNodes) {
                    helper.printInfo("===== Mappings for "+node.getNodeId());
                    helper.printInfo(node.getDeviceTypeId());
                }
            } catch (ServerNotConnectedException | OpcuaClientException e) {
                log.error(e.getMessage(), e);
            }
        }

        return "done!";
	}

	@ShellMethod("Crash Heap until it is full to provoke an out of memory exception")
	public void fillHeap() throws InterruptedException {
		// Nothing is returned, so the shell prints no result; an InterruptedException propagates
		// to the caller.
		debugHelper.crashHeap();
	}

	private List<DeviceType> getAllDeviceTypes() {
		InventoryFilter deviceTypeFilter = new InventoryFilter().byType("c8y_OpcuaDeviceType");
		// Pages of 1000 objects are requested and allPages walks through all of them in one
		// sequential stream; the filter keeps only objects that carry a DeviceType fragment.
		return StreamSupport.stream(inventoryRepository.getManagedObjectsByFilter(deviceTypeFilter).get(1000).allPages().spliterator(), false)
				.filter(mo -> mo.hasProperty(ExtensibilityConverter.classToStringRepresentation(DeviceType.class)))
				.map(this::toDeviceType)
				.collect(Collectors.toList());
	}

	private DeviceType toDeviceType(ManagedObjectRepresentation managedObject){
		// Reads the DeviceType fragment from the managed object; if it is null, it is returned
		// unchanged and ends up in the list as null.
		DeviceType deviceType = managedObject.get(DeviceType.class);
		if (!Objects.isNull(deviceType)) {
			// Copies the managed object's id onto the device type, so each type in the list
			// carries the id of the inventory object it was read from.
			deviceType.setId(managedObject.getId().getValue());
		}
		return deviceType;
	}
}

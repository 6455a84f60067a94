/*
 * Exposes SSH shell commands in the Configuration group for setting up the gateway. addServer
 * walks an operator through prompts that fill a ClientConfig, then asks GatewayManager to create a
 * child device for the server. checkDT loads every OPC UA device type from the inventory and
 * prints, for each registered server, the nodes that match them. fillHeap hands off to
 * DebugHelper.crashHeap. All console input and output goes through the injected SshShellHelper.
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
import com.selvavel.opcua.client.gateway.subscription.DeviceTypeConverter;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.inventory.InventoryFilter;
import com.github.fonimus.ssh.shell.SshShellHelper;
import com.github.fonimus.ssh.shell.commands.SshShellComponent;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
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

    @Autowired //NOSONAR
    private SshShellHelper helper;
    @Autowired //NOSONAR
    private GatewayManager gatewayManager;
    @Autowired
    private RegularDeviceTypeMatchingService deviceTypeMatchingService;
    @Autowired
    private InventoryRepository inventoryRepository;
    @Autowired
    private DebugHelper debugHelper;

    @ShellMethod("Add OPCUA server to gateway")
    public String addServer() {
        // gather server information
        ClientConfig clientConfig = new ClientConfig();
        // This URL is both the default shown in the prompt and the value kept when the operator
        // enters nothing or only whitespace.
        clientConfig.setServerUrl("opc.tcp://localhost:53530/OPCUA/SimulationServer");
        String value = helper.read("Enter server address [" + clientConfig.getServerUrl() + "]: ");
        if (value != null && !value.trim().isEmpty()) {
            clientConfig.setServerUrl(value);
        }
        helper.print("Server address set to: " + clientConfig.getServerUrl());

        // NONE stays in place for option 1, an empty answer, or anything not listed below.
        clientConfig.setSecurityMode("NONE");
        helper.print("Available security modes: ");
        helper.print("  1 - NONE");
        helper.print("  2 - BASIC128RSA15_SIGN");
        helper.print("  3 - BASIC128RSA15_SIGN_ENCRYPT");
        helper.print("  4 - BASIC256_SIGN");
        helper.print("  5 - BASIC256_SIGN_ENCRYPT");
        helper.print("  6 - BASIC256SHA256_SIGN");
        helper.print("  7 - BASIC256SHA256_SIGN_ENCRYPT");
        value = helper.read("Choose security mode [1-7]: ");
        // A null answer is mapped to an empty string because switching on a null String throws
        // NullPointerException; the empty string then lands in default.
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
                clientConfig.setSecurityMode("BASIC256SHA256_SIGN");
                break;
            case "7":
                clientConfig.setSecurityMode("BASIC256SHA256_SIGN_ENCRYPT");
                break;
            default:
        }
        helper.print("Security mode set to: " + clientConfig.getSecurityMode());

        helper.print("Available user authentication modes: ");
        helper.print("  1 - NONE");
        helper.print("  2 - User name and password");
        helper.print("  3 - X509 certificate in JKS keystore");
        value = helper.read("Choose security mode [1-7]: ");
        // Only answers 2 and 3 set an identity mode; any other answer leaves the identity fields
        // as ClientConfig already holds them. The values read are stored as returned, even when
        // empty.
        switch (value == null ? "" : value) {
            case "2":
                clientConfig.setUserIdentityMode("UserName");
                clientConfig.setUserName(helper.read("Username (optional): "));
                clientConfig.setUserPassword(helper.read("Password (optional): "));
                break;
            case "3":
                clientConfig.setUserIdentityMode("Certificate");
                clientConfig.setKeystoreBinaryId(helper.read("Selvavel binary ID of the keystore: "));
                clientConfig.setKeystorePass(helper.read("Keystore password: "));
                clientConfig.setCertificatePass(helper.read("Certificate password: "));
            // Case 3 has no break and falls into this empty default, so nothing further is set.
            default:
        }

        value = helper.read("Enter default node ids [or leave empty for root node]: ");
        if (value != null && !value.trim().isEmpty()) {
            // Every whitespace character is stripped before splitting on commas, empty pieces are
            // dropped and the set collapses repeats: " ns=2;i=5, ,ns=2;i=5 " gives the single id
            // ns=2;i=5. Partial address scan is switched on whenever the input was non-blank, even
            // if no id survives.
            List<String> strings = Arrays.asList(value.replaceAll("\\s", "").split(","));
            Set<String> nodeIds = strings.stream().filter(s -> !Strings.isNullOrEmpty(s)).collect(Collectors.toSet());
            clientConfig.setPartialAddressScanNodeIds(nodeIds);
            clientConfig.setPartialAddressScan(true);
        }

        boolean autoscan = helper.confirm("Start an address scan immediately?");
        if (autoscan) {
            clientConfig.setAutoScanAddressSpace(true);
        }

        String name = "";
        // Keeps asking until the name has a non-whitespace character, so the device is never
        // created with a blank name.
        while (name.trim().isEmpty()) {
            name = helper.read("Provide a name for the server: ");
        }

        helper.printInfo("Validate configuration...");
        helper.printInfo(clientConfig.toString());

        boolean correct = helper.confirm("Is this configuration correct?");
        // Declining here returns before GatewayManager is called, so nothing has been created.
        if (!correct) {
            return "Operation canceled";
        }

        // Any exception from device creation is caught below, logged with its stack trace and
        // shown to the operator; the command then returns a pointer to the logs instead of an ID.
        try {
            helper.printInfo("Adding server...");
            final ManagedObjectRepresentation deviceMo = gatewayManager.addChildDeviceToGateway(clientConfig, name);
            helper.printSuccess("Device has been created!");
            return "New server device ID: " + deviceMo.getId().getValue();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            helper.printError("An error occurred: " + e.getMessage());
            return "See logs for more details";
        }
    }

    @ShellMethod("Check matching device types")
    public String checkDT() {
        // Device types are loaded once and reused for every server.
        final List<DeviceType> deviceTypes = getAllDeviceTypes();

        for (ServerIdentifier si : gatewayManager.getGatewayDetails().getServerIdentifiers()) {
            try {
                // The matching service takes the server's inventory ID. A server that is not
                // connected, or whose client throws OpcuaClientException, is logged and skipped
                // and the loop moves on to the next one; any other exception ends the command.
                final Collection<DeviceTypeMappedNode> matchingNodes = deviceTypeMatchingService.matches(si.getInventoryIdentifier().getValue(), deviceTypes);
                for (DeviceTypeMappedNode node : matchingNodes) {
                    helper.printInfo("===== Mappings for " + node.getNodeId());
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
        debugHelper.crashHeap();
    }

    private List<DeviceType> getAllDeviceTypes() {
        // Only managed objects of type c8y_OpcuaDeviceType are requested from the inventory.
        InventoryFilter deviceTypeFilter = new InventoryFilter().byType("c8y_OpcuaDeviceType");

        // Pages of 1000 are fetched, and allPages() iterates every page, so the result is not
        // capped at 1000. Objects without a DeviceType fragment are filtered out.
        return StreamSupport.stream(inventoryRepository.getManagedObjectsByFilter(deviceTypeFilter).get(1000).allPages().spliterator(),
                false)
                .filter(mo -> mo.hasProperty(ExtensibilityConverter.classToStringRepresentation(DeviceType.class)))
                .map(this::toDeviceType).collect(Collectors.toList());
    }

    private DeviceType toDeviceType(ManagedObjectRepresentation managedObject) {
        // When the fragment is present, it gets the managed object's ID and has HTML escapes
        // undone by DeviceTypeConverter; when it is absent, null is returned as is.
        final DeviceType deviceType = managedObject.get(DeviceType.class);
        if (!Objects.isNull(deviceType)) {
            deviceType.setId(managedObject.getId().getValue());
            DeviceTypeConverter.unEscapeHtml(deviceType);
        }
        return deviceType;
    }
}

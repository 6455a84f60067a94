/*
 * Holds the settings for connecting to an OPC UA server and checks them, with annotations for both
 * Jackson and svenson JSON. Several setters normalize their input: the identity mode becomes a
 * token type name, a null autoReconnect becomes true, and setting the severity mappings rebuilds a
 * numerically sorted copy. checkParameter runs its checks in a fixed order and returns the first
 * failure reason as Left, or Right(true) when every check passes. The three password fields are
 * left out of toString.
 */
package c8y.ua;

import com.selvavel.opcua.client.SecurityModeParser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.galbevo.ua.stack.core.UserTokenType;

import io.vavr.control.Either;

import java.io.Serializable;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.svenson.JSONProperty;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class ClientConfig implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);

	private String securityMode;

	@ToString.Exclude
	private String keystorePass;

	@ToString.Exclude
	private String certificatePass;

	private String serverUrl;

	/**
	 * Objects made with the Lombok builder don't get these field initializers, so they can hold
	 * null; isAutoReconnect and checkParameter accept null for that reason.
	 */
	private String userIdentityMode = UserTokenType.Anonymous.toString();

	private String userName;

	@ToString.Exclude
	private String userPassword;
	
	private Boolean passwordEncrypted;

	private String keystoreBinaryId;
	
	private String rescanCron;
	
	private Long timeout = 30L;

	private Boolean autoReconnect = true;
	
	private Long statusCheckInterval = 30L;
	
	private String targetConnectionState = "enabled";
	
	private Boolean targetUpdateState = false;
	
	private Boolean autoScanAddressSpace = null;
	
	private Boolean subscribeModelChangeEvent = false; 
	
	private Integer maxResponseMessageSize = 50000000;
	
	private Integer cyclicReadBulkSize = 1000;
	
	private Map<String, String> alarmSeverityMappings;
	
	private Set<String> partialAddressScanNodeIds;
	
	private Boolean partialAddressScan;
	
	private Boolean validateDiscoveredEndpoints;
	
	/**
	 * Derived from alarmSeverityMappings. Only setAlarmSeverityMappings rebuilds it, so the
	 * builder and the all-args constructor leave it as passed in.
	 */
	@Getter(value = AccessLevel.NONE)
	@JsonIgnore
	private NavigableMap<Integer, String> navigableUaAlarmSeverityMappings;
	
	private Map<String, String> alarmStatusMappings;
	
	public void setAlarmSeverityMappings(Map<String, String> alarmSeverityMappings) {
		this.alarmSeverityMappings = alarmSeverityMappings;
		populateNavigableSeverityMappings();
	}
	
	@JsonIgnore
	@JSONProperty(ignore = true)
	public NavigableMap<Integer, String> getNavigableUaAlarmSeverityMappings() {
		return navigableUaAlarmSeverityMappings;
	}
	
	/**
	 * Keys are parsed with Integer.valueOf, so a non-numeric key throws NumberFormatException. The
	 * TreeMap orders keys by number: "900" and "1000" sort as 900 then 1000, not in string order.
	 */
	protected void populateNavigableSeverityMappings() {
		if (CollectionUtils.isEmpty(alarmSeverityMappings)) {
			navigableUaAlarmSeverityMappings = null;
			return;
		}
		
		navigableUaAlarmSeverityMappings = new TreeMap<>();
		alarmSeverityMappings.forEach((key, value) -> {
			navigableUaAlarmSeverityMappings.put(Integer.valueOf(key), value);
		});
	}
	
	public void setAutoReconnect(Boolean autoReconnect) {
		// Only an explicit false turns reconnecting off; both null and true store true.
		this.autoReconnect = Objects.isNull(autoReconnect) || autoReconnect;
	}
	
	public boolean isAutoReconnect() {
		return Objects.isNull(autoReconnect) || autoReconnect;
	}
	
	@JSONProperty(ignore = true)
	@JsonIgnore
	public Either<String, Boolean> checkParameter() {
		log.info("Validating server configuration");

		if (StringUtils.isBlank(securityMode)) {
			return getErrorMessage("securityMode not set");
		}
		if (!SecurityModeParser.isValidSecurityMode(securityMode)) {
			return getErrorMessage("Invalid security mode");
		}
		if (StringUtils.isBlank(serverUrl)) {
			return getErrorMessage("serverUrl is empty");
		}
		// The match is a case-sensitive startsWith against each prefix in
		// Constants.VALID_OPCUA_SERVER_URL_PREFIXES.
		if (Constants.VALID_OPCUA_SERVER_URL_PREFIXES.stream().noneMatch(validPrefix -> serverUrl.startsWith(validPrefix))) {
			return getErrorMessage("not supported protocol for opcua server");
		}

		// Identity checks run only after the URL checks pass, and the first Left is returned
		// unchanged.
		Either<String, Boolean> userIdentityValidation = checkUserIdentityParameters();
		if (userIdentityValidation.isLeft()) {
			return userIdentityValidation;
		}

		// A null timeout or interval passes; only zero or a negative value fails.
		if (!Objects.isNull(timeout) && timeout <= 0) {
			return getErrorMessage("timeout not set > 0");
		}
		
		if (!Objects.isNull(statusCheckInterval) && statusCheckInterval <= 0) {
			return getErrorMessage("statusCheckInterval not set > 0");
		}

		log.info("Server configuration validated successfully");
		return Either.right(true);
	}

	private Either<String, Boolean> checkUserIdentityParameters() {
		// UserName mode requires only userName; the password is not checked here. Certificate mode
		// requires all three keystore values.
		if (UserTokenType.UserName.toString().equals(userIdentityMode) && StringUtils.isBlank(userName)) {
			return getErrorMessage("username must not be empty");
		}
		if (UserTokenType.Certificate.toString().equals(userIdentityMode)) {
			if (StringUtils.isBlank(keystoreBinaryId)) {
				return getErrorMessage("keystoreBinaryId is empty");
			}
			if (StringUtils.isBlank(keystorePass)) {
				return getErrorMessage("keystorePass is empty");
			}
			if (StringUtils.isBlank(certificatePass)) {
				return getErrorMessage("certificatePass is empty");
			}
		}
		return Either.right(true);
	}
	
	/**
	 * Logs the reason as a warning and returns it as the Left value that callers receive.
	 */
	private Either<String, Boolean> getErrorMessage(String reason) {
		log.warn("Server validation invalid: " + reason);
		return Either.left(reason);
	}
	
	@JSONProperty(ignoreIfNull = true)
	public void setUserIdentityMode(String mode) {
		if (Objects.isNull(mode)) {
			userIdentityMode = UserTokenType.Anonymous.toString();
			return;
		}
		// Exact enum names are accepted only for Certificate, UserName and IssuedToken. Every
		// other enum name, Anonymous included, stores Anonymous.
		if (Stream.of(UserTokenType.values()).anyMatch(v -> v.name().equals(mode))) {
			switch (UserTokenType.valueOf(mode)) {
			case Certificate:
			case UserName:
			case IssuedToken:
				userIdentityMode = mode;
				break;
			default:
				userIdentityMode = UserTokenType.Anonymous.toString();
				break;
			}
		} else {
			// Lower-case aliases are mapped to enum names, so "userAndPassword" stores "UserName".
			// Any unknown text quietly becomes Anonymous rather than an error.
			switch (mode) {
			case "certificate":
				userIdentityMode = UserTokenType.Certificate.toString();
				break;
			case "userAndPassword":
				userIdentityMode = UserTokenType.UserName.toString();
				break;
			default:
				userIdentityMode = UserTokenType.Anonymous.toString();
				break;
			}
		}
	}
	
	/**
	 * With ignoreIfNull, svenson leaves the property out of its output while the value is null.
	 */
	@JSONProperty(ignoreIfNull = true)
	public Boolean getAutoScanAddressSpace() {
		return autoScanAddressSpace;
	}

	@JSONProperty(ignoreIfNull = true)
	public Integer getMaxResponseMessageSize() {
		return maxResponseMessageSize;
	}

	/**
	 * Blank or whitespace-only IDs come back as null, and other IDs are trimmed. checkParameter
	 * reads the raw field instead.
	 */
	public String getKeystoreBinaryId() {
		return StringUtils.trimToNull(keystoreBinaryId);
	}

	@JSONProperty(ignore = true)
	@JsonIgnore
	public boolean isSubscribeModelChangeEventEnabled() {
		// A null flag counts as disabled.
		return Objects.nonNull(subscribeModelChangeEvent)
				? subscribeModelChangeEvent.booleanValue()
				: false;
	}
	
	@JsonIgnore
	public String getUserPassword() {
		return this.userPassword;
	}
	
	@JsonProperty
	public void setUserPassword(final String userPassword) {
		this.userPassword = userPassword;
	}
	
	@JSONProperty(ignoreIfNull = true)
	public Set<String> getPartialAddressScanNodeIds() {
		return partialAddressScanNodeIds;
	}
	
	@JSONProperty(ignoreIfNull = true)
	public Boolean getPartialAddressScan() {
		return partialAddressScan;
	}
	
}

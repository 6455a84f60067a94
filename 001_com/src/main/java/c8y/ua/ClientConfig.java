/*
 * Holds the settings for connecting to an OPC UA server, and is read and written by both Jackson
 * and svenson, whose annotations pick which properties each library handles. checkParameter
 * validates the settings in a fixed order and stops at the first failure. It returns Left with the
 * reason, or Right(true) when everything passes. Setting alarm severity mappings rebuilds an
 * integer-keyed sorted copy of them. The setters for identity mode and auto-reconnect turn null or
 * unknown input into defaults.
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
import java.util.TreeMap;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.svenson.JSONProperty;

@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class ClientConfig implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);

    private String securityMode;
    /**
     * Secrets are left out of toString so that logging the config does not print them.
     */
    @ToString.Exclude
    private String keystorePass;
    @ToString.Exclude
    private String certificatePass;

    // mandatory
    private String serverUrl;

    // optional username & password
    private String userIdentityMode = UserTokenType.Anonymous.toString();
    private String userName;

    @ToString.Exclude
    private String userPassword;
    private Boolean passwordEncrypted;

    private String keystoreBinaryId;

    private String rescanCron;

    /**
     * A null timeout passes validation, but zero or a negative value is rejected.
     */
    private Long timeout = 30L;
    private Boolean autoReconnect = true;

    private Long statusCheckInterval = 30L;
    private String targetConnectionState = "enabled";
    private Boolean targetUpdateState = false;
    /**
     * Stays null unless it is set, and svenson then omits it from output.
     */
    private Boolean autoScanAddressSpace = null;
    private Boolean subscribeModelChangeEvent = false;

    private Integer maxResponseMessageSize=50000000;
    private Integer cyclicReadBulkSize=1000;

    /**
     * Keys must parse as decimal integers, because populateNavigableSeverityMappings calls
     * Integer.valueOf and a key such as "high" throws NumberFormatException.
     */
    private Map<String, String> alarmSeverityMappings;
    private Boolean validateDiscoveredEndpoints;

    @JsonIgnore
    private NavigableMap<Integer, String> navigableUaAlarmSeverityMappings; // do not set via the setter, it is auto-generated

    private Map<String, String> alarmStatusMappings;

    /**
     * The sorted copy is rebuilt on every set, so passing an empty map or null also clears it.
     */
    public void setAlarmSeverityMappings(Map<String, String> alarmSeverityMappings) {
        this.alarmSeverityMappings = alarmSeverityMappings;
        populateNavigableSeverityMappings();
    }

    @JsonIgnore
    @JSONProperty(ignore = true)
    public NavigableMap<Integer, String> getNavigableUaAlarmSeverityMappings() {
        return navigableUaAlarmSeverityMappings;
    }

    protected void populateNavigableSeverityMappings() {
        // An empty or null map builds nothing, and the navigable map is cleared.
        if (CollectionUtils.isEmpty(alarmSeverityMappings)) {
            this.navigableUaAlarmSeverityMappings = null;
            return;
        }
        // A TreeMap orders keys numerically: for keys "1000" and "200" it iterates 200 then 1000,
        // whereas string order would put "1000" first. Keys "07" and "7" both become 7, and the
        // one put last wins.
        this.navigableUaAlarmSeverityMappings = new TreeMap<>();
        alarmSeverityMappings.forEach((key, value) -> this.navigableUaAlarmSeverityMappings.put(Integer.valueOf(key), value));
    }

    // a missing value is treated as enabled
    public void setAutoReconnect(Boolean autoReconnect) {
        // Only an explicit false disables reconnect; null and true both store true.
        this.autoReconnect = Objects.isNull(autoReconnect) || autoReconnect;
    }

    public boolean isAutoReconnect() {
        // The field can still hold null when it is set without this setter, for example through
        // the all-args constructor, so null is treated as true here as well.
        return Objects.isNull(this.autoReconnect) || this.autoReconnect;
    }

    @JSONProperty(ignore = true)
    @JsonIgnore
    public Either<String, Boolean> checkParameter() {
        log.info("Validating server configuration");
        // The checks run in order and only the first failing reason is returned, so a config with
        // a blank securityMode and a blank serverUrl reports just the securityMode error.
        if(StringUtils.isBlank(securityMode)){
            return getErrorMessage("securityMode not set");
        }
        if(!SecurityModeParser.isValidSecurityMode(securityMode)){
            return getErrorMessage("Invalid security mode");
        }
        if (StringUtils.isBlank(serverUrl)) {
            return getErrorMessage("serverUrl is empty");
        }

        // The prefix match is case-sensitive because it uses startsWith.
        if (Constants.VALID_OPCUA_SERVER_URL_PREFIXES.stream().noneMatch(validPrefix -> serverUrl.startsWith(validPrefix))) {
            return getErrorMessage("not supported protocol for opcua server");
        }

        // The identity check runs before the numeric checks, so its error takes precedence over
        // any timeout or interval error.
        final Either<String, Boolean> userIdentityValidation = checkUserIdentityParameters();
        if (userIdentityValidation.isLeft()) {
            return userIdentityValidation;
        }

        if (Objects.nonNull(this.timeout) && this.timeout <= 0L) {
            return getErrorMessage("timeout not set > 0");
        }

        if (Objects.nonNull(this.statusCheckInterval) && this.statusCheckInterval <= 0L) {
            return getErrorMessage("statusCheckInterval not set > 0");
        }

        log.info("Server configuration validated successfully");
        return Either.right(true);
    }

    private Either<String, Boolean> checkUserIdentityParameters() {
        // Only the user name is required in UserName mode; the password is not checked.
        if (UserTokenType.UserName.toString().equals(userIdentityMode) && StringUtils.isBlank(userName)) {
            return getErrorMessage("username must not be empty");
        }

        // Certificate mode fails on the first blank value among the keystore id, the keystore
        // password and the certificate password.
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

    private Either<String, Boolean> getErrorMessage(String reason) {
        log.warn("Server validation invalid: " + reason);
        return Either.left(reason);
    }

    @JSONProperty(ignoreIfNull = true)
    public void setUserIdentityMode(String mode) {
        if (Objects.isNull(mode)) {
            this.userIdentityMode = UserTokenType.Anonymous.toString();
            return;
        }

        // Names are matched exactly against the enum constants. A recognised Anonymous, or any
        // other constant not listed below, falls to the default and is stored as Anonymous.
        if (Stream.of(UserTokenType.values()).anyMatch(v -> v.name().equals(mode))) {
            switch (UserTokenType.valueOf(mode)) {
                case Certificate:
                case UserName:
                case IssuedToken:
                    this.userIdentityMode = mode;
                    break;
                default:
                    this.userIdentityMode = UserTokenType.Anonymous.toString();
                    break;
            }
        } else {
            // map alternative mode names
            switch (mode) {
                case "certificate":
                    this.userIdentityMode = UserTokenType.Certificate.toString();
                    break;
                case "userAndPassword":
                    this.userIdentityMode = UserTokenType.UserName.toString();
                    break;
                default:
                    this.userIdentityMode = UserTokenType.Anonymous.toString();
                    break;
            }
        }
    }

    @JSONProperty(ignoreIfNull = true)
    public Boolean getAutoScanAddressSpace() {
        return autoScanAddressSpace;
    }

    @JSONProperty(ignoreIfNull = true)
    public Integer getMaxResponseMessageSize() {
        return maxResponseMessageSize;
    }

    public String getKeystoreBinaryId() {
        // Trimming turns " abc " into "abc", and a blank id into null.
        return StringUtils.trimToNull(keystoreBinaryId);
    }

    @JSONProperty(ignore = true)
    @JsonIgnore
    public boolean isSubscribeModelChangeEventEnabled() {
        // A null flag reads as false.
        return Objects.nonNull(subscribeModelChangeEvent) ? subscribeModelChangeEvent : false;
    }

    @JsonIgnore // not written by Jackson
    public String getUserPassword() {
        return userPassword;
    }

    @JsonProperty // still read by Jackson
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}

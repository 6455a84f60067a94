// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import com.selvavel.model.authentication.SelvavelCredentials;
import com.selvavel.sdk.client.alarm.AlarmApi;
import com.selvavel.sdk.client.alarm.AlarmApiImpl;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApiImpl;
import com.selvavel.sdk.client.devicecontrol.DeviceCredentialsApi;
import com.selvavel.sdk.client.event.EventApi;
import com.selvavel.sdk.client.event.EventApiImpl;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.identity.IdentityApiImpl;
import com.selvavel.sdk.client.interceptor.HttpClientInterceptor;
import com.selvavel.sdk.client.inventory.BinariesApi;
import com.selvavel.sdk.client.inventory.BinariesApiImpl;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.inventory.InventoryApiImpl;
import com.selvavel.sdk.client.measurement.MeasurementApi;
import com.selvavel.sdk.client.measurement.MeasurementApiImpl;
import com.selvavel.sdk.client.option.SystemOptionApi;
import com.selvavel.sdk.client.option.SystemOptionApiImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform connection: base URL, credentials, proxy and client settings, interceptors, and
 * one instance of each API, all sending through the same {@link RestConnector}. Changing the
 * proxy or client settings takes effect with the next request.
 */
public class PlatformImpl implements Platform {

    private final String host;
    private final SelvavelCredentials credentials;
    private final List<HttpClientInterceptor> interceptors = new CopyOnWriteArrayList<>();
    private final RestConnector restConnector = new RestConnector(this);

    private boolean forceInitialHost;
    private String proxyHost;
    private Integer proxyPort;
    private String proxyUserId;
    private String proxyPassword;
    private HttpClientConfig httpClientConfig;

    private final InventoryApi inventoryApi = new InventoryApiImpl(restConnector);
    private final IdentityApi identityApi = new IdentityApiImpl(restConnector);
    private final AlarmApi alarmApi = new AlarmApiImpl(restConnector);
    private final EventApi eventApi = new EventApiImpl(restConnector);
    private final MeasurementApi measurementApi = new MeasurementApiImpl(restConnector);
    private final DeviceControlApi deviceControlApi = new DeviceControlApiImpl(restConnector);
    private final BinariesApi binariesApi = new BinariesApiImpl(restConnector);
    private final SystemOptionApi systemOptionApi = new SystemOptionApiImpl(restConnector);
    private final DeviceCredentialsApi deviceCredentialsApi = new DeviceCredentialsApi(restConnector);

    public PlatformImpl(String host, SelvavelCredentials credentials) {
        this.host = host;
        this.credentials = credentials;
    }

    @Override
    public RestOperations rest() {
        return restConnector;
    }

    @Override
    public InventoryApi getInventoryApi() {
        return inventoryApi;
    }

    @Override
    public IdentityApi getIdentityApi() {
        return identityApi;
    }

    @Override
    public AlarmApi getAlarmApi() {
        return alarmApi;
    }

    @Override
    public EventApi getEventApi() {
        return eventApi;
    }

    @Override
    public MeasurementApi getMeasurementApi() {
        return measurementApi;
    }

    @Override
    public DeviceControlApi getDeviceControlApi() {
        return deviceControlApi;
    }

    @Override
    public BinariesApi getBinariesApi() {
        return binariesApi;
    }

    @Override
    public SystemOptionApi getSystemOptionApi() {
        return systemOptionApi;
    }

    @Override
    public DeviceCredentialsApi getDeviceCredentialsApi() {
        return deviceCredentialsApi;
    }

    public String getHost() {
        return host;
    }

    public SelvavelCredentials getSelvavelCredentials() {
        return credentials;
    }

    public void registerInterceptor(HttpClientInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public List<HttpClientInterceptor> getInterceptors() {
        return interceptors;
    }

    /**
     * Kept for the builder's setting; pages are always requested from the base URL, so the host
     * of "next" links is never followed.
     */
    public boolean isForceInitialHost() {
        return forceInitialHost;
    }

    public void setForceInitialHost(boolean forceInitialHost) {
        this.forceInitialHost = forceInitialHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        restConnector.reset();
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
        restConnector.reset();
    }

    public String getProxyUserId() {
        return proxyUserId;
    }

    public void setProxyUserId(String proxyUserId) {
        this.proxyUserId = proxyUserId;
        restConnector.reset();
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        restConnector.reset();
    }

    public HttpClientConfig getHttpClientConfig() {
        return httpClientConfig;
    }

    public void setHttpClientConfig(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
        restConnector.reset();
    }
}

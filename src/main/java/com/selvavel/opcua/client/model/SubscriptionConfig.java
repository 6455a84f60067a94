package com.selvavel.opcua.client.model;

import com.galbevo.ua.stack.core.MonitoringMode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings of a server subscription and the items to create with it. Counts and the buffer size
 * are optional; null keeps the client library's default.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SubscriptionConfig {

    private MonitoringMode mode;
    private Long publishingIntervalMils;
    private Long keepAliveCount;
    private Long lifetimeCount;
    private Integer notificationBufferSize;
    private boolean recreateFailedItems;
    private List<MonitoredItemConfig> subscriptions;

    /**
     * Whether items the server refuses are tried again.
     */
    public boolean doRecreateFailedItems() {
        return recreateFailedItems;
    }
}

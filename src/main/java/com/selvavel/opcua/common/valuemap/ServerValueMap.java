package com.selvavel.opcua.common.valuemap;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * The latest values of one server, keyed by node id. Values are put by event listeners while a
 * sync reads the map, hence the concurrent map. The lifetime is in seconds.
 */
@Getter
@Setter
public class ServerValueMap extends ConcurrentHashMap<String, PlatformOpcuaValue> {

    private long lifeTime = 30;
}

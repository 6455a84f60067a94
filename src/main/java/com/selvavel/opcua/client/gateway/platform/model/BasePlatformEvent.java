/*
 * Base event that carries the name of the user it was raised for, settable after construction.
 */
package com.selvavel.opcua.client.gateway.platform.model;

public class BasePlatformEvent {

    private String userName;

    public BasePlatformEvent(String currentUser) {
        this.userName = currentUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

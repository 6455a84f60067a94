/*
 * Unchecked exception that carries an integer error code and a template number, plus an optional
 * serial and tenant, alongside the message and cause. The three constants supply named code values
 * for errorCode. errorCode and templateNumber are fixed at construction, while serial and tenant
 * stay mutable so code that catches the exception can fill them in later through the setters.
 */
package com.selvavel.exception.service;

public class SelvavelMqttException extends RuntimeException {
    public static final int UNKNOWN_ERROR = 40;
    public static final int INVALID_ERROR = 41;
    public static final int SERVER_ERROR = 50;

    private final int errorCode;
    private final String templateNumber;
    private String serial;
    private String tenant;

    public SelvavelMqttException(int errorCode, String templateNumber, String serial, String tenant, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.templateNumber = templateNumber;
        this.serial = serial;
        this.tenant = tenant;
    }

    public SelvavelMqttException(int errorCode, String templateNumber, String serial, String tenant, String message) {
        super(message);
        this.errorCode = errorCode;
        this.templateNumber = templateNumber;
        this.serial = serial;
        this.tenant = tenant;
    }

    /**
     * This constructor leaves serial and tenant null until setSerial or setTenant is called, so
     * their getters may return null.
     */
    public SelvavelMqttException(int errorCode, String templateNumber, String message) {
        super(message);
        this.errorCode = errorCode;
        this.templateNumber = templateNumber;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}

package com.selvavel.opcua.common.model.mapping.action;

/**
 * An action that sends the value somewhere outside the platform, such as an HTTP POST.
 */
public abstract class CustomAction extends MappingAction {
}

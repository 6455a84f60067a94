// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.operation;

/**
 * Life cycle of an operation: created PENDING, then EXECUTING, then SUCCESSFUL or FAILED.
 */
public enum OperationStatus {
    PENDING, EXECUTING, SUCCESSFUL, FAILED
}

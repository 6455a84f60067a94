/*
 * Holds the outcome of handleInternal: whether it succeeded, an optional command attached to the
 * operation update, and a failure reason that handle uses only on failure.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.Command;

public class HandleInternalResult {
    private Command command;
    private boolean successful;
    private String failureReason;

    /**
     * A result built this way is unsuccessful, with no command and no reason, until its setters
     * are called.
     */
    public HandleInternalResult() {
    }

    public HandleInternalResult(Command command, boolean successful, String failureReason) {
        this.command = command;
        this.successful = successful;
        this.failureReason = failureReason;
    }

    public Command getCommand() {
        return command;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}

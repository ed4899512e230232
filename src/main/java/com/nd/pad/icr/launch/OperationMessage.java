/*
 * Holder for a single op string with a getter and setter.
 */
package com.nd.pad.icr.launch;

public class OperationMessage {
    private String op;

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }
}

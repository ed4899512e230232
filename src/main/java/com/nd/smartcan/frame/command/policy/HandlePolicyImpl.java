package com.nd.smartcan.frame.command.policy;

import java.util.concurrent.Executor;

/**
 * The policies at hand. REQUEST, the default, leaves the executor to the command.
 */
public enum HandlePolicyImpl implements HandlePolicy {
    REQUEST;

    @Override
    public Executor getExecutor() {
        return null;
    }
}

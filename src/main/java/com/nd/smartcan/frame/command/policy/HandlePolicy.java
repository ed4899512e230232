package com.nd.smartcan.frame.command.policy;

import java.util.concurrent.Executor;

/**
 * How CommandHandler runs a command: on this executor, or on the command's own when null.
 */
public interface HandlePolicy {
    Executor getExecutor();
}

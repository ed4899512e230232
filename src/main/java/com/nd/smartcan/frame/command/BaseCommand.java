package com.nd.smartcan.frame.command;

import java.util.concurrent.Executor;

/**
 * A command that names no executor of its own.
 */
public abstract class BaseCommand<T> implements Command<T> {

    @Override
    public Executor getExecutor() {
        return null;
    }
}

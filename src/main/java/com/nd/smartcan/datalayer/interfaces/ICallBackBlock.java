package com.nd.smartcan.datalayer.interfaces;

/**
 * Blocks run when a data-layer task ends.
 */
public interface ICallBackBlock {

    interface IVoidBlock {
        void triggerBlock();
    }
}

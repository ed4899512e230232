/*
 * Maps a JSON object with a "process" number and a "message" string onto two fields, with Jackson
 * binding each key through the annotated field and its getter and setter pair.
 */
package com.nd.smartcan.content.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 打包进度类
 */

public class PackProcess{
    //进度
    private static final String KEY_PROCESS = "process";
    /**
     * Set and read by Jackson under the key "process"; it keeps no range check, so any double sent
     * is stored as is.
     */
    @JsonProperty(KEY_PROCESS)
    private double mProcess;

    //描述
    private static final String KEY_MESSAGE = "message";
    @JsonProperty(KEY_MESSAGE)
    private String mMessage;

    @JsonProperty(KEY_PROCESS)
    public void setProcess(double process){
        this.mProcess = process;
    }
    @JsonProperty(KEY_PROCESS)
    public double getProcess(){
        return mProcess;
    }

    @JsonProperty(KEY_MESSAGE)
    public void setMessage(String message){
        this.mMessage = message;
    }
    @JsonProperty(KEY_MESSAGE)
    public String getMessage(){
        return mMessage;
    }
}

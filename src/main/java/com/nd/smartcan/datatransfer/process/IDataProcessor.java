package com.nd.smartcan.datatransfer.process;

import com.nd.smartcan.datatransfer.listener.IDataProcessListenerForAdapter;

import java.util.Map;

/**
 * 下载数据后具体的处理器
 */
public interface IDataProcessor {

    /**
     * 下载前的预处理
     * @return  预处理的结果
     */
    Object onPreExecute();

    /**
     * 处理下载的数据，由于处理下载后的数据
     *
     * @param sUrl          下载地址
     * @param sFilePath     存储的文件路径
     * @param listener      回调监听器（进度，完成等）
     * @param extras        额外参数
     * @param headers       请求头
     * @param extra         额外参数
     * @return              数据处理后的结果
     * @throws Exception
     */
    Object processData(String sUrl, String sFilePath,
                              IDataProcessListenerForAdapter listener, Object extras, Map<String, Object> headers, Object extra)throws Exception;

    /**
     * 数据下载后的处理
     * @param obj       下载的结果
     * @return          处理后的结果
     */
    Object onPostExecute(Object obj);
}

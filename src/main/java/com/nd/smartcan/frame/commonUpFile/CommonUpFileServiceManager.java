package com.nd.smartcan.frame.commonUpFile;

import com.nd.smartcan.frame.commonUpFile.Bean.BaseWantUpDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.DbDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.FileDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.InputStreamDataTask;

/**
 * 通用文件上传服务 - 服务管理类
 */

public final class CommonUpFileServiceManager {

    /**
     * volatile keeps other threads from seeing a partly built manager through the unlocked first
     * check in instance().
     */
    private static volatile CommonUpFileServiceManager mManager;

    private CommonUpFileServiceManager() {
    }

    public static CommonUpFileServiceManager instance() {
        if (mManager == null) {
            synchronized (CommonUpFileServiceManager.class) {
                // Checked again under the lock so that two threads racing past the first check
                // still create only one instance.
                if (mManager == null) {
                    mManager = new CommonUpFileServiceManager();
                }
            }
        }
        return mManager;
    }

    /********************************************************************************************************************
     * START_SECTION --- 公共调用接口
     *******************************************************************************************************************/
    /**
     * 添加上传数据任务，同时将任务数据存入用户本地数据库里
     *
     * @param wantUpDataTask 待上传任务
     * @return 添加成功返回空串 / null标识添加失败
     */
    public String addTask(final BaseWantUpDataTask wantUpDataTask) {
        // Stays null for a null task or an InputStreamDataTask. Neither is ever stored.
        String curTaskID = null;
        // InputStream Task 不允许存入本地进行上传
        if (null != wantUpDataTask && !(wantUpDataTask instanceof InputStreamDataTask)) {
            generateTaskId(wantUpDataTask);
            // Each cast selects the matching saveTaskToDb overload. A task of any other subclass
            // gets an ID but is not saved.
            if (wantUpDataTask instanceof DbDataTask) { // DB任务
                saveTaskToDb((DbDataTask) wantUpDataTask);
            } else if (wantUpDataTask instanceof FileDataTask) { // 本地文件任务
                saveTaskToDb((FileDataTask) wantUpDataTask);
            }
            // An empty string means accepted. It is returned whatever saveTaskToDb reports.
            curTaskID = "";
        }
        return curTaskID;
    }

    /**
     * 立即开启上传任务
     *
     * @param wantUpDataTask 待上传任务
     * @return 启动结果标识
     */
    public boolean startTask(final BaseWantUpDataTask wantUpDataTask) {
        return false;
    }

    /**
     * 通过任务ID向底层服务获取原上传任务数据
     *
     * @param taskId 任务ID
     * @return task
     */
    public BaseWantUpDataTask queryTask(final String taskId) {
        return null;
    }

    /**
     * 通过任务ID，更新对应的任务状态。
     *
     * @param taskId 任务ID
     * @param status 任务状态
     * @return 数据更新结果标识 true / false
     */
    private boolean updataTaskStatus(final String taskId, final String status) {
        return false;
    }

    /**
     * 根据DbDataTask获取的信息对本地数据库进行操作
     *
     * @param dbDataTask
     * @return true / !true
     */
    private boolean saveTaskToDb(final DbDataTask dbDataTask) {
        return false;
    }

    private boolean saveTaskToDb(final FileDataTask fileTask) {
        return false;
    }

    /********************************************************************************************************************
     * START_SECTION --- 本地公共接口
     *******************************************************************************************************************/

    /**
     * 通过自定义的业务处理类生成唯一的任务_id
     *
     * @param dataTask
     * @return
     */
    private String generateTaskId(final BaseWantUpDataTask dataTask) {
        return null;
    }
}

/*
 * Stores upload tasks as rows in the data layer's common_up_file_task table and runs file uploads
 * in the background. A single lazily created instance registers the table schema once, and addTask
 * inserts a row with status wait under a fresh random UUID. startTask marks a file task running,
 * posts its file from the network executor and then records finish or fail. queryTask rebuilds a
 * file task from its stored row. Every read and write goes through DbManager's shared database
 * with bound SQL arguments.
 */
package com.nd.smartcan.frame.commonUpFile;

import android.database.Cursor;
import android.database.SQLException;

import com.nd.smartcan.commons.util.helper.ExecutorsHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.frame.commonUpFile.Bean.BaseWantUpDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.DbDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.FileDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.InputStreamDataTask;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * 通用文件上传服务 - 服务管理类
 */

public final class CommonUpFileServiceManager {

    /**
     * Volatile so that the double-checked lock in instance never hands another thread a half-built
     * manager.
     */
    private static volatile CommonUpFileServiceManager mManager;

    /**
     * The task store, in the data layer's database; status is wait, running, finish or fail.
     */
    private static final String TASK_TABLE = "[{\"table_name\":\"common_up_file_task\",\"version\":1,\"columns\":["
            + "[\"task_id\",\"varchar\",\"''\"],[\"task_type\",\"varchar\",\"''\"],[\"server_url\",\"varchar\",\"''\"],"
            + "[\"file_path\",\"varchar\",\"''\"],[\"status\",\"varchar\",\"''\"],[\"primary key\",\"task_id\",\"\"]]}]";

    private CommonUpFileServiceManager() {
        // Runs once per process, because the constructor is only reached through instance, so the
        // task table exists before any insert, update or query.
        DbConfManager.shareInstance().updateTable(TASK_TABLE);
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing threads from each building one.
     */
    public static CommonUpFileServiceManager instance() {
        if (mManager == null) {
            synchronized (CommonUpFileServiceManager.class) {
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
        // Stays null for a null task and for an InputStreamDataTask, so neither gets an ID or a
        // row.
        String curTaskID = null;
        // InputStream Task 不允许存入本地进行上传
        if (null != wantUpDataTask && !(wantUpDataTask instanceof InputStreamDataTask)) {
            // The ID is set on the task before saving, because saveTask reads it back through
            // getTaskId for the row key.
            generateTaskId(wantUpDataTask);
            boolean saved = true;
            if (wantUpDataTask instanceof DbDataTask) { // DB任务
                // A database task has no file, so its row is stored with an empty file_path.
                saved = saveTaskToDb((DbDataTask) wantUpDataTask);
            } else if (wantUpDataTask instanceof FileDataTask) { // 本地文件任务
                // A task that is neither a database task nor a file task gets an ID but no row,
                // and saved stays true, so it is still reported as accepted.
                saved = saveTaskToDb((FileDataTask) wantUpDataTask);
            }
            // An empty string means accepted. It is returned only if saveTaskToDb did not report a failure.
            if (saved) {
                curTaskID = "";
            }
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
        // A file task is posted as the multipart part "file" on the network executor; its stored
        // status follows the upload.
        if (!(wantUpDataTask instanceof FileDataTask)) {
            // Any other task type, or null, is refused at once, and no status changes.
            return false;
        }
        final FileDataTask fileTask = (FileDataTask) wantUpDataTask;
        // Set on the calling thread before the job is queued, so the row reads running even while
        // the upload waits for a free network thread.
        updataTaskStatus(fileTask.getTaskId(), "running");
        // The caller gets true as soon as the job is queued; the upload's result is known only
        // through the row's later finish or fail status.
        ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ClientResource resource = new ClientResource(fileTask.getUpLoadFileServerurl());
                Map<String, String> heads = fileTask.getRequestHeadParams();
                if (heads != null) {
                    for (Map.Entry<String, String> head : heads.entrySet()) {
                        resource.addHeader(head.getKey(), head.getValue());
                    }
                }
                // The long timeouts are narrowed to int, and a zero or negative value leaves
                // ClientResource's own default in place.
                if (fileTask.getConnectionTimeOut() > 0) {
                    resource.setConnectionTimeout((int) fileTask.getConnectionTimeOut());
                }
                if (fileTask.getReadTimeOut() > 0) {
                    resource.setReadTimeout((int) fileTask.getReadTimeOut());
                }
                // The path is wrapped in a File without checking that it exists here; the upload
                // outcome decides the status.
                resource.addField("file", new File(fileTask.getFilePath()));
                try {
                    // The status becomes finish only when post returns without a
                    // ResourceException.
                    resource.post();
                    updataTaskStatus(fileTask.getTaskId(), "finish");
                } catch (ResourceException e) {
                    Logger.w(CommonUpFileServiceManager.class, "upload " + fileTask.getFilePath() + ": " + e.getMessage());
                    updataTaskStatus(fileTask.getTaskId(), "fail");
                }
            }
        });
        return true;
    }

    /**
     * 通过任务ID向底层服务获取原上传任务数据
     *
     * @param taskId 任务ID
     * @return task
     */
    public BaseWantUpDataTask queryTask(final String taskId) {
        // Only a file task can be made again from its row; null for any other or an unknown ID.
        Cursor cursor = DbManager.instance().getDb().rawQuery(
                "select server_url, file_path from common_up_file_task where task_id = ? and task_type = 'file'",
                new String[] { taskId });
        try {
            // An unknown ID or a row whose type is not file gives no rows, so null is returned,
            // and the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column 0 is server_url and column 1 is file_path, in the order of the select list.
            FileDataTask task = new FileDataTask(cursor.getString(0), cursor.getString(1));
            task.setTaskId(taskId);
            return task;
        } finally {
            cursor.close();
        }
    }

    /**
     * 通过任务ID，更新对应的任务状态。
     *
     * @param taskId 任务ID
     * @param status 任务状态
     * @return 数据更新结果标识 true / false
     */
    private boolean updataTaskStatus(final String taskId, final String status) {
        // The result is always true; an SQL error is not caught here. An ID with no row updates
        // nothing and still returns true.
        DbManager.instance().getDb().execSQL("update common_up_file_task set status = ? where task_id = ?",
                new Object[] { status, taskId });
        return true;
    }

    /**
     * 根据DbDataTask获取的信息对本地数据库进行操作
     *
     * @param dbDataTask
     * @return true / !true
     */
    private boolean saveTaskToDb(final DbDataTask dbDataTask) {
        // An empty string fills file_path, since a database task keeps no file.
        return saveTask(dbDataTask, "");
    }

    private boolean saveTaskToDb(final FileDataTask fileTask) {
        return saveTask(fileTask, fileTask.getFilePath());
    }

    private boolean saveTask(final BaseWantUpDataTask task, final String filePath) {
        try {
            // Insert or replace on the task_id key: saving a task whose ID already has a row
            // overwrites that row and resets its status to wait.
            DbManager.instance().getDb().execSQL("insert or replace into common_up_file_task"
                            + " (task_id, task_type, server_url, file_path, status) values (?, ?, ?, ?, 'wait')",
                    new Object[] { task.getTaskId(), task.getTaskType(), task.getUpLoadFileServerurl(), filePath });
            return true;
        } catch (SQLException e) {
            // a task class that keeps no ID or type has no row
            Logger.w(CommonUpFileServiceManager.class, "saveTask: " + e.getMessage());
            return false;
        }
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
        // A random UUID, for example of the form 8-4-4-4-12 hex digits, keeps each added task's
        // row key unique.
        String taskId = UUID.randomUUID().toString();
        dataTask.setTaskId(taskId);
        return taskId;
    }
}

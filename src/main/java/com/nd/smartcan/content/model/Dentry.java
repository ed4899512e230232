package com.nd.smartcan.content.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nd.smartcan.content.upload.ContentDataProcessor;
import com.nd.smartcan.content.upload.ExtraUploadParam;
import com.nd.smartcan.datatransfer.DataProcessOptions;
import com.nd.smartcan.datatransfer.DataTransfer;
import com.nd.smartcan.datatransfer.SelfException.DuplicateTaskException;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A directory entry of the content service: a file or folder at a path, pointing at its inode.
 */
public class Dentry {

    @JsonProperty("dentry_id")
    private UUID mDentryId;
    @JsonProperty("path")
    private String mPath;
    @JsonProperty("name")
    private String mName;
    @JsonProperty("other_name")
    private String mOtherName;
    @JsonProperty("scope")
    private int mScope;
    @JsonProperty("inode")
    private INode mINode;

    @JsonProperty("dentry_id")
    public UUID getDentryId() {
        return mDentryId;
    }

    @JsonProperty("path")
    public String getPath() {
        return mPath;
    }

    @JsonProperty("inode")
    public INode getINode() {
        return mINode;
    }

    @JsonProperty("inode")
    public void setINode(INode iNode) {
        mINode = iNode;
    }

    public void upload(String filePath, ExtendUploadData extendUploadData, Context context, UUID session,
                       IDataProcessListener listener) throws DaoException {
        upload(filePath, extendUploadData, context, session, listener, 0, 0, 0);
    }

    /**
     * Uploads the local file as this dentry, named name under path, on the transfer engine: a
     * quick upload by the inode's MD5 when there is one, else in chunks. The listener hears the
     * progress and gets the service's reply. A chunk size or read time-out of 0 keeps the
     * processor's default; the transport has no write time-out (a socket write has none), so a
     * chunk's reply is waited for with the read time-out.
     *
     * @throws DaoException when the same file is already being uploaded to the same place
     */
    public void upload(String filePath, ExtendUploadData extendUploadData, Context context, UUID session,
                       IDataProcessListener listener, int chunkSize, int readTimeout, int writeTimeout)
            throws DaoException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("filePath", mPath + (mPath.endsWith("/") ? "" : "/") + mName);
        params.put("scope", String.valueOf(mScope));
        if (mINode != null && !TextUtils.isEmpty(mINode.getMd5())) {
            params.put("md5", mINode.getMd5());
        }
        if (extendUploadData != null) {
            params.put("expireDays", String.valueOf(extendUploadData.getExpireDays()));
            if (extendUploadData.getMetaJson() != null) {
                params.put("meta", extendUploadData.getMetaJson().toString());
            }
            if (extendUploadData.getInfoJson() != null) {
                params.put("info", extendUploadData.getInfoJson().toString());
            }
        }
        ExtraUploadParam extra = new ExtraUploadParam();
        extra.maxUploadLength = chunkSize;
        extra.readTime = readTimeout;
        try {
            DataTransfer.getInstance().upFile("${CSBaseUrl}upload?session=" + session, filePath,
                    new DataProcessOptions(new ContentDataProcessor(context), extra, params, null, null), listener);
        } catch (DuplicateTaskException e) {
            throw new DaoException(1000, e.getMessage());
        }
    }

    public static class DentryBuilder {
        private final Dentry mDentry = new Dentry();

        public DentryBuilder setName(String name) {
            mDentry.mName = name;
            return this;
        }

        public DentryBuilder setOtherName(String otherName) {
            mDentry.mOtherName = otherName;
            return this;
        }

        public DentryBuilder setScope(int scope) {
            mDentry.mScope = scope;
            return this;
        }

        public DentryBuilder setPath(String path) {
            mDentry.mPath = path;
            return this;
        }

        public Dentry build() {
            return mDentry;
        }
    }
}

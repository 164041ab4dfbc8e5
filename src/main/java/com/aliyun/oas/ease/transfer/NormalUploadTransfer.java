/*
 * Uploads a whole file as a single archive with one asynchronous request. startBusiness reports a
 * zero-progress range covering the whole file, computes the content and tree etags over the file,
 * and sends both with the request. The async handler receives this transfer.
 */
package com.aliyun.oas.ease.transfer;

import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.ease.monitor.RangeProgressMonitor;
import com.aliyun.oas.ease.transfer.handler.NormalUploadAsyncHandler;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.aliyun.oas.model.result.UploadResult;
import com.aliyun.oas.utils.ContentEtagGenerator;
import com.aliyun.oas.utils.TreeEtagGenerator;

import java.io.File;

public class NormalUploadTransfer extends Transfer<UploadResult> {

    /**
     * Etags of the whole file, set in startBusiness. The getters return null before that call.
     */
    private String contentEtag;
    private String treeEtag;

    public String getContentEtag() {
        return contentEtag;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public NormalUploadTransfer(AliyunOASClient aliyunOASClient, String vaultId, File file, String description) {
        this.aliyunOASClient = aliyunOASClient;
        this.identity = "";
        this.vaultId = vaultId;
        this.file = file;
        this.rangeProgressMonitor = new RangeProgressMonitor(file.length());
        this.description = description;
    }

    @Override
    public void startBusiness() {
        onProgressed(new Range(0, rangeProgressMonitor.getTotalSize() - 1), 0);
        // Both hashes read the entire file on the calling thread before the request is sent.
        this.contentEtag = new ContentEtagGenerator().update(file).asHex();
        this.treeEtag = new TreeEtagGenerator().update(file).asHex();

        UploadArchiveRequest uploadArchiveRequest =
                new UploadArchiveRequest().withVaultId(vaultId).withFile(file).withDescription(description)
                        .withContentEtag(contentEtag).withTreeEtag(treeEtag);
        aliyunOASClient.uploadArchiveAsync(uploadArchiveRequest, new NormalUploadAsyncHandler(this));
    }

    @Override
    public void onStartExt(String id) {

    }

    @Override
    public void onProgressedExt(Range range, long pace) {

    }

    @Override
    public void onCompletedExt(UploadResult result) {

    }

    @Override
    public void onErrorExt(Range range, Throwable t) {

    }


}

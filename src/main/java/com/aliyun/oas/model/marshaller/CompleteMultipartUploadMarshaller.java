/*
 * Turns a completion request into a POST on the multipart upload's path, passing the archive size
 * and tree etag as the x-oas-archive-size and x-oas-tree-etag header pairs; a size of 1048576 is
 * sent as the text 1048576. AliyunOASClient.completeMultipartUpload reads the archive id from the
 * answer.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.ning.http.client.Request;

public class CompleteMultipartUploadMarshaller extends OASMarshaller<CompleteMultipartUploadRequest> {
    public CompleteMultipartUploadMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(CompleteMultipartUploadRequest request) {
        return newRequest("POST", "/vaults/" + request.getVaultId() + "/multipart-uploads/" + request.getUploadId(),
                "x-oas-archive-size", String.valueOf(request.getSize()),
                "x-oas-tree-etag", request.getTreeEtag()).build();
    }
}

/*
 * Turns a cancel request into a DELETE on /vaults/{vaultId}/multipart-uploads/{uploadId}, with no
 * headers of its own; the ids go into the path as given, and the base class builds the rest of the
 * request.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.CancelMultipartUploadRequest;
import com.ning.http.client.Request;

public class CancelMultipartUploadMarshaller extends OASMarshaller<CancelMultipartUploadRequest> {
    public CancelMultipartUploadMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(CancelMultipartUploadRequest request) {
        return newRequest("DELETE",
                "/vaults/" + request.getVaultId() + "/multipart-uploads/" + request.getUploadId()).build();
    }
}

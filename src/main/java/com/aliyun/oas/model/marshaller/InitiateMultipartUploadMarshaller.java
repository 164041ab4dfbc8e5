/*
 * Turns an InitiateMultipartUploadRequest into a bodyless POST on the vault's multipart-uploads
 * path, carrying the part size and description as headers.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.InitiateMultipartUploadRequest;
import com.ning.http.client.Request;

public class InitiateMultipartUploadMarshaller extends OASMarshaller<InitiateMultipartUploadRequest> {
    public InitiateMultipartUploadMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(InitiateMultipartUploadRequest request) {
        // Both headers start with x-oas-, so both are signed. A null description drops its header,
        // while an unset part size goes out as 0.
        return newRequest("POST", "/vaults/" + request.getVaultId() + "/multipart-uploads",
                "x-oas-part-size", String.valueOf(request.getPartSize()),
                "x-oas-archive-description", request.getDescription()).build();
    }
}

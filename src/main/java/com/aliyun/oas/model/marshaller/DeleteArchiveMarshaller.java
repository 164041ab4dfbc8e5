/*
 * Turns a delete request into a DELETE on /vaults/{vaultId}/archives/{archiveId}, addressing both
 * vault and archive by id; the request carries no body and no extra headers.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.DeleteArchiveRequest;
import com.ning.http.client.Request;

public class DeleteArchiveMarshaller extends OASMarshaller<DeleteArchiveRequest> {
    public DeleteArchiveMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(DeleteArchiveRequest request) {
        return newRequest("DELETE", "/vaults/" + request.getVaultId() + "/archives/" + request.getArchiveId())
                .build();
    }
}

/*
 * Turns a delete request into a DELETE on /vaults/{vaultId}, so the vault is addressed by the id
 * from its creation, not by its name.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.DeleteVaultRequest;
import com.ning.http.client.Request;

public class DeleteVaultMarshaller extends OASMarshaller<DeleteVaultRequest> {
    public DeleteVaultMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(DeleteVaultRequest request) {
        return newRequest("DELETE", "/vaults/" + request.getVaultId()).build();
    }
}

/*
 * Turns a create request into a PUT on /vaults/{vaultName}; the vault is named in the path, and
 * the example reads the new vault's id from the answer's x-oas-vault-id header.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.CreateVaultRequest;
import com.ning.http.client.Request;

public class CreateVaultMarshaller extends OASMarshaller<CreateVaultRequest> {
    public CreateVaultMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(CreateVaultRequest request) {
        return newRequest("PUT", "/vaults/" + request.getVaultName()).build();
    }
}

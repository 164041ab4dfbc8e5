/*
 * Turns a describe request into a GET on /vaults/{vaultId} with no extra headers; the vault is
 * named by its id rather than by the name it was created with.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.DescribeVaultRequest;
import com.ning.http.client.Request;

public class DescribeVaultMarshaller extends OASMarshaller<DescribeVaultRequest> {
    public DescribeVaultMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(DescribeVaultRequest request) {
        return newRequest("GET", "/vaults/" + request.getVaultId()).build();
    }
}

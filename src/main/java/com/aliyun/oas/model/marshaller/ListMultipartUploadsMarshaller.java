/*
 * Builds a signed, bodyless GET on a vault's multipart-uploads path and adds no headers of its
 * own, so only the method, Date and path are signed.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.ListMultipartUploadsRequest;
import com.ning.http.client.Request;

public class ListMultipartUploadsMarshaller extends OASMarshaller<ListMultipartUploadsRequest> {
    public ListMultipartUploadsMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(ListMultipartUploadsRequest request) {
        return newRequest("GET", "/vaults/" + request.getVaultId() + "/multipart-uploads").build();
    }
}

/*
 * Builds a signed, bodyless GET on one multipart upload's path, joined from the vault id and
 * upload id; if either is unset, the path carries the text null.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.ListPartsRequest;
import com.ning.http.client.Request;

public class ListPartsMarshaller extends OASMarshaller<ListPartsRequest> {
    public ListPartsMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(ListPartsRequest request) {
        return newRequest("GET",
                "/vaults/" + request.getVaultId() + "/multipart-uploads/" + request.getUploadId()).build();
    }
}

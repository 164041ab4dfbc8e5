/*
 * Builds a signed, bodyless GET on a vault's jobs path; with no extra headers, the signed string
 * holds only the method, Date and path.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.ListJobsRequest;
import com.ning.http.client.Request;

public class ListJobsMarshaller extends OASMarshaller<ListJobsRequest> {
    public ListJobsMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(ListJobsRequest request) {
        return newRequest("GET", "/vaults/" + request.getVaultId() + "/jobs").build();
    }
}

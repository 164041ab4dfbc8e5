/*
 * Turns a describe request into a GET on /vaults/{vaultId}/jobs/{jobId}; the example parses the
 * JSON answer into the JobDescriptor that GetJobOutputTransfer uses.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.DescribeJobRequest;
import com.ning.http.client.Request;

public class DescribeJobMarshaller extends OASMarshaller<DescribeJobRequest> {
    public DescribeJobMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(DescribeJobRequest request) {
        return newRequest("GET", "/vaults/" + request.getVaultId() + "/jobs/" + request.getJobId()).build();
    }
}

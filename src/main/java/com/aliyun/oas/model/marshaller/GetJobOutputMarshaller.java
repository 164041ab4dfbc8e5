/*
 * Turns an output request into a GET on /vaults/{vaultId}/jobs/{jobId}/output and adds a Range
 * header built from Range.toString, so 0-1048575 becomes bytes=0-1048575. With no range, the value
 * passed for the header is null.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.request.GetJobOutputRequest;
import com.ning.http.client.Request;

public class GetJobOutputMarshaller extends OASMarshaller<GetJobOutputRequest> {
    public GetJobOutputMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(GetJobOutputRequest request) {
        Range range = request.getRange();
        return newRequest("GET", "/vaults/" + request.getVaultId() + "/jobs/" + request.getJobId() + "/output",
                "Range", range == null ? null : "bytes=" + range).build();
    }
}

/*
 * Turns an InitiateJobRequest into a signed POST on the vault's jobs path. The body is a JSON
 * object encoded as UTF-8, and the base class adds the Date and Authorization headers.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.InitiateJobRequest;
import com.ning.http.client.Request;

import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONObject;

public class InitiateJobMarshaller extends OASMarshaller<InitiateJobRequest> {
    public InitiateJobMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(InitiateJobRequest request) {
        JSONObject body = new JSONObject();
        // The job type must be set before marshalling, because its request form is read here.
        body.put("Type", request.getJobType().toRequestForm());
        body.put("ArchiveId", request.getArchiveId());
        body.put("Description", request.getDescription());
        // The byte range is put in only when one is given, written in its own string form.
        if (request.getRange() != null) {
            body.put("RetrievalByteRange", request.getRange().toString());
        }
        return newRequest("POST", "/vaults/" + request.getVaultId() + "/jobs",
                "Content-Type", "application/json")
                .setBody(body.toJSONString().getBytes(StandardCharsets.UTF_8)).build();
    }
}

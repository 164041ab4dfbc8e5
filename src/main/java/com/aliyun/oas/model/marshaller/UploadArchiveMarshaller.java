/*
 * Turns an UploadArchiveRequest into a signed POST on the vault's archives path, with a body that
 * streams the whole file.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.ning.http.client.Request;
import com.ning.http.client.generators.FileBodyGenerator;

import java.io.File;

public class UploadArchiveMarshaller extends OASMarshaller<UploadArchiveRequest> {
    public UploadArchiveMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(UploadArchiveRequest request) {
        File file = request.getFile();
        // The description and both etags are signed as x-oas-* headers and left out when null;
        // Content-Length is read from the file's length at marshalling time.
        return newRequest("POST", "/vaults/" + request.getVaultId() + "/archives",
                "x-oas-archive-description", request.getDescription(),
                "x-oas-content-etag", request.getContentEtag(),
                "x-oas-tree-etag", request.getTreeEtag(),
                "Content-Length", String.valueOf(file.length()))
                .setBody(new FileBodyGenerator(file)).build();
    }
}

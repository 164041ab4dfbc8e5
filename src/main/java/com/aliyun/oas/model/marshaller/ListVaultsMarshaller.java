/*
 * Builds a signed GET on the fixed /vaults path; the request object carries nothing, so the signed
 * string is just the method, Date and /vaults.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.request.ListVaultsRequest;
import com.ning.http.client.Request;

public class ListVaultsMarshaller extends OASMarshaller<ListVaultsRequest> {
    public ListVaultsMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    public Request marshall(ListVaultsRequest request) {
        return newRequest("GET", "/vaults").build();
    }
}

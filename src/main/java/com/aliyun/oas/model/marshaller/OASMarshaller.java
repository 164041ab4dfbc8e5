/*
 * Each subclass's marshall passes a method, a path and name, value header pairs to newRequest,
 * then may add a body and build the request. newRequest checks the endpoint, stamps the current
 * time, copies the headers and collects the x-oas-* ones, and sign turns the assembled string into
 * the MAC. The credentials and configuration are read on every call, so one marshaller serves many
 * requests.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.utils.CodingUtils;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The shared base of the marshallers: it builds the URL from the configured endpoint, sets the
 * Date and signs the request. Authorization is "OAS accessId:signature", the signature being
 * Base64(HMAC-SHA1(accessKey, METHOD\nDate\n, one name:value\n line for each x-oas-* header by
 * lower-case name in order, then the path)).
 */
public abstract class OASMarshaller<T> {
    private static final String SIGNED_HEADER_PREFIX = "x-oas-";

    protected ServiceCredentials credentials;
    protected ClientConfiguration conf;

    public OASMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        this.credentials = credentials;
        this.conf = conf;
    }

    /**
     * Implementations build a fresh request on every call, since newRequest makes the Date and
     * signature anew each time.
     */
    public abstract Request marshall(T request);

    /**
     * Headers come as name, value pairs; a pair with a null value is left out.
     */
    protected RequestBuilder newRequest(String method, String path, String... headers) {
        // A null or empty endpoint fails here, before any URL is formed.
        if (CodingUtils.isStringEmpty(conf.getEndpoint())) {
            throw new OASClientException("No endpoint is configured.");
        }
        // Locale.US keeps day and month names in English whatever the default locale; the same
        // date string is both sent and signed, so the two always agree.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // Trailing slashes are cut from the endpoint, so an endpoint ending in / followed by
        // /vaults gives one slash, not two.
        RequestBuilder builder = new RequestBuilder(method)
                .setUrl(conf.getEndpoint().replaceAll("/+$", "") + path).setHeader("Date", date);

        Map<String, String> signedHeaders = new TreeMap<String, String>();
        // Pairs are read two at a time; a final name with no value after it is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                builder.setHeader(headers[i], headers[i + 1]);
                // Only the signed copy of a name is lower-cased; the sent header keeps its given
                // case. The TreeMap sorts the names, and a repeated name keeps its last value.
                String name = headers[i].toLowerCase(Locale.US);
                if (name.startsWith(SIGNED_HEADER_PREFIX)) {
                    signedHeaders.put(name, headers[i + 1]);
                }
            }
        }
        StringBuilder stringToSign = new StringBuilder(method).append('\n').append(date).append('\n');
        for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
            stringToSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // Headers outside x-oas-, such as Content-Type or Content-Length, never enter this string,
        // and only the path follows them, not the endpoint.
        stringToSign.append(path);
        return builder.setHeader("Authorization",
                "OAS " + credentials.getAccessId() + ":" + sign(stringToSign.toString()));
    }

    private String sign(String stringToSign) {
        // Any GeneralSecurityException from getting or keying the MAC is rethrown as an
        // OASClientException.
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(credentials.getAccessKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new OASClientException("Signing failed.", e);
        }
    }
}

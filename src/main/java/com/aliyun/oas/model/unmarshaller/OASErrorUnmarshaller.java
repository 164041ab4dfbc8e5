/*
 * Builds an OASServerException from an error response's status code and UTF-8 body, using
 * JSONHelper to read the code and message keys.
 */
package com.aliyun.oas.model.unmarshaller;

import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.exception.OASServerException;
import com.aliyun.oas.utils.JSONHelper;
import com.ning.http.client.Response;

import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Turns an error answer, whose body is {"code": "...", "message": "..."}, into an
 * OASServerException. A body that is no JSON object becomes the message.
 */
public class OASErrorUnmarshaller {
    public OASServerException unmarshall(Response response) {
        String body;
        try {
            body = response.getResponseBody("UTF-8");
        } catch (IOException e) {
            // A body that cannot be read yields no server error, so an OASClientException is
            // thrown instead.
            throw new OASClientException("Error while reading the error answer.", e);
        }
        Object parsed = JSONValue.parse(body);
        // Anything other than a JSON object, such as an array or plain text, keeps the raw text as
        // the message with a null code.
        if (!(parsed instanceof JSONObject)) {
            return new OASServerException(response.getStatusCode(), null, body);
        }
        JSONHelper json = new JSONHelper((JSONObject) parsed);
        // A missing code or message key gives null, per JSONHelper.getString.
        return new OASServerException(response.getStatusCode(), json.getString("code"),
                json.getString("message"));
    }
}

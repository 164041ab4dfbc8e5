/*
 * Holds a client's connection, timeout, retry and proxy settings and moves them to and from a YAML
 * file. Values start at the field defaults and can be changed with plain setters or with the
 * chainable with* methods. load builds a fresh instance and overrides only the keys that the file
 * contains. save writes the current values back as strings, and load parses every value from its
 * text form, so numbers and booleans written by save read back unchanged.
 */
package com.aliyun.oas.model.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class ClientConfiguration {
    /**
     * Kept unless the file's userAgent key or a setter replaces it.
     */
    private String userAgent = "Aliyun OAS Java SDK";
    /**
     * The service's base URL, such as http://127.0.0.1:8090; there is no default host.
     */
    private String endpoint;

    /**
     * These defaults apply whenever a loaded file lacks the matching key; all three timeouts start
     * at Integer.MAX_VALUE milliseconds.
     */
    private int maxConnections = 200;
    private int connectionTimeoutMs = Integer.MAX_VALUE;
    private int idleConnectionTimeoutMs = Integer.MAX_VALUE;
    private int requestTimeoutMs = Integer.MAX_VALUE;
    private int maxRetry = 3;

    /**
     * Neither load nor save touches this flag, so a loaded configuration always starts with false
     * and only the setter changes it.
     */
    private boolean allowPoolingConnection = false;

    /**
     * Proxy defaults: disabled, with an empty host and credentials and port 8080.
     */
    private boolean enableProxy = false;
    private String proxyHost = "";
    private int proxyPort = 8080;
    private String proxyUsername = "";
    private String proxyPassword = "";

    /**
     * Reads a YAML file whose top level must be a mapping and returns a new configuration in which
     * each recognised key overrides the default. Unknown keys are ignored. A missing file fails
     * with FileNotFoundException before any parsing. A non-numeric value for an integer key fails
     * with NumberFormatException, which is an IllegalArgumentException.
     */
    public static ClientConfiguration load(File confFile) throws FileNotFoundException, IllegalArgumentException {
        InputStream input = new FileInputStream(confFile);
        Map data;
        try {
            // The implicit cast to Map throws ClassCastException if the document's top level is a
            // list or a scalar.
            data = new Yaml().load(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                // the file has been read, or the error above is the one that counts
            }
        }
        ClientConfiguration conf = new ClientConfiguration();
        if (data.containsKey("endpoint")) {
            conf.setEndpoint(data.get("endpoint").toString());
        }
        if (data.containsKey("userAgent")) {
            conf.setUserAgent(data.get("userAgent").toString());
        }
        // Both maxConnections: 300 and maxConnections: "300" give 300, because the value's text is
        // parsed rather than cast.
        if (data.containsKey("maxConnections")) {
            conf.setMaxConnections(Integer.parseInt(data.get("maxConnections").toString()));
        }
        if (data.containsKey("connectionTimeoutMs")) {
            conf.setConnectionTimeoutMs(Integer.parseInt(data.get("connectionTimeoutMs").toString()));
        }
        if (data.containsKey("requestTimeoutMs")) {
            conf.setRequestTimeoutMs(Integer.parseInt(data.get("requestTimeoutMs").toString()));
        }
        if (data.containsKey("idleConnectionTimeoutMs")) {
            conf.setIdleConnectionTimeoutMs(Integer.parseInt(data.get("idleConnectionTimeoutMs").toString()));
        }
        if (data.containsKey("maxRetry")) {
            conf.setMaxRetry(Integer.parseInt(data.get("maxRetry").toString()));
        }
        if (data.containsKey("enableProxy")) {
            // Boolean.parseBoolean yields true only for the text true in any letter case, so a
            // value such as the number 1 turns the proxy off.
            conf.setEnableProxy(Boolean.parseBoolean(data.get("enableProxy").toString()));
        }
        if (data.containsKey("proxyHost")) {
            conf.setProxyHost(data.get("proxyHost").toString());
        }
        if (data.containsKey("proxyPort")) {
            conf.setProxyPort(Integer.parseInt(data.get("proxyPort").toString()));
        }
        if (data.containsKey("proxyUsername")) {
            conf.setProxyUsername(data.get("proxyUsername").toString());
        }
        if (data.containsKey("proxyPassword")) {
            conf.setProxyPassword(data.get("proxyPassword").toString());
        }
        return conf;
    }

    public boolean isAllowPoolingConnection() {
        return allowPoolingConnection;
    }

    public void setAllowPoolingConnection(boolean allowPoolingConnection) {
        this.allowPoolingConnection = allowPoolingConnection;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Sets the field and returns this same instance, as every with* method here does, so calls can
     * be chained.
     */
    public ClientConfiguration withUserAgent(String userAgent) {
        setUserAgent(userAgent);

        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public ClientConfiguration withEndpoint(String endpoint) {
        setEndpoint(endpoint);

        return this;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public ClientConfiguration withMaxConnections(int maxConnections) {
        setMaxConnections(maxConnections);

        return this;
    }

    public ClientConfiguration withConnectionTimeoutMs(int connectionTimeoutMs) {
        setConnectionTimeoutMs(connectionTimeoutMs);

        return this;
    }

    public ClientConfiguration withRequestTimeoutMs(int requestTimeoutMs) {
        setRequestTimeoutMs(requestTimeoutMs);

        return this;
    }

    public ClientConfiguration withIdleConnectionTimeoutMs(int idleConnectionTimeoutMs) {
        setIdleConnectionTimeoutMs(idleConnectionTimeoutMs);

        return this;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public ClientConfiguration withMaxRetry(int maxRetry) {
        setMaxRetry(maxRetry);

        return this;
    }

    public boolean isEnableProxy() {
        return enableProxy;
    }

    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    public ClientConfiguration withEnableProxy(boolean enableProxy) {
        setEnableProxy(enableProxy);

        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public ClientConfiguration withProxyHost(String proxyHost) {
        setProxyHost(proxyHost);

        return this;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public ClientConfiguration withProxyPort(int proxyPort) {
        setProxyPort(proxyPort);

        return this;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public int getIdleConnectionTimeoutMs() {
        return idleConnectionTimeoutMs;
    }

    public void setIdleConnectionTimeoutMs(int idleConnectionTimeoutMs) {
        this.idleConnectionTimeoutMs = idleConnectionTimeoutMs;
    }

    public int getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    public void setRequestTimeoutMs(int requestTimeoutMs) {
        this.requestTimeoutMs = requestTimeoutMs;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public ClientConfiguration withProxyUsername(String proxyUsername) {
        setProxyUsername(proxyUsername);

        return this;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public ClientConfiguration withProxyPassword(String proxyPassword) {
        setProxyPassword(proxyPassword);

        return this;
    }

    /**
     * Writes every setting except the pooling flag as a string-valued YAML mapping and overwrites
     * confFile. Keys come out in HashMap order, not in a fixed order.
     */
    public void save(File confFile) throws IOException {
        Map<String, String> conf = new HashMap<>();
        // A null endpoint is left out, so loading the file leaves endpoint null again.
        if (endpoint != null) {
            conf.put("endpoint", endpoint);
        }
        conf.put("userAgent", userAgent);
        // Numbers are stored as text such as "200", which load turns back into ints.
        conf.put("maxConnections", maxConnections + "");
        conf.put("connectionTimeoutMs", connectionTimeoutMs + "");
        conf.put("requestTimeoutMs", requestTimeoutMs + "");
        conf.put("idleConnectionTimeoutMs", idleConnectionTimeoutMs + "");
        conf.put("maxRetry", maxRetry + "");
        conf.put("enableProxy", enableProxy + "");
        // Concatenating with "" turns a null proxy field into the text null, which load then reads
        // back as that string.
        conf.put("proxyHost", proxyHost + "");
        conf.put("proxyPort", proxyPort + "");
        conf.put("proxyUsername", proxyUsername + "");
        conf.put("proxyPassword", proxyPassword + "");

        // try-with-resources closes the writer even if dumping fails, and the IOException still
        // propagates.
        try (FileWriter writer = new FileWriter(confFile)) {
            new Yaml().dump(conf, writer);
        }
    }
}

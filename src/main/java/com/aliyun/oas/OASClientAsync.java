/*
 * Asynchronous client for an archive storage service. Each public operation turns a typed request
 * into an HTTP Request through a new marshaller built from the shared credentials and
 * configuration, then hands it to one AsyncHttpClient together with the caller's AsyncHandler,
 * returning the library's ListenableFuture at once. The constructor runs init, which builds the
 * Netty thread pools, timers and socket channel factory and configures the client's limits,
 * timeouts, retries, user agent, logging filters and optional proxy. close tears these down, and
 * withLogger wraps the instance in a dynamic proxy that logs every interface call.
 */
package com.aliyun.oas;

import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.exception.OASServerException;
import com.aliyun.oas.model.marshaller.CancelMultipartUploadMarshaller;
import com.aliyun.oas.model.marshaller.CompleteMultipartUploadMarshaller;
import com.aliyun.oas.model.marshaller.CreateVaultMarshaller;
import com.aliyun.oas.model.marshaller.DeleteArchiveMarshaller;
import com.aliyun.oas.model.marshaller.DeleteVaultMarshaller;
import com.aliyun.oas.model.marshaller.DescribeJobMarshaller;
import com.aliyun.oas.model.marshaller.DescribeVaultMarshaller;
import com.aliyun.oas.model.marshaller.GetJobOutputMarshaller;
import com.aliyun.oas.model.marshaller.InitiateJobMarshaller;
import com.aliyun.oas.model.marshaller.InitiateMultipartUploadMarshaller;
import com.aliyun.oas.model.marshaller.ListJobsMarshaller;
import com.aliyun.oas.model.marshaller.ListMultipartUploadsMarshaller;
import com.aliyun.oas.model.marshaller.ListPartsMarshaller;
import com.aliyun.oas.model.marshaller.ListVaultsMarshaller;
import com.aliyun.oas.model.marshaller.UploadArchiveMarshaller;
import com.aliyun.oas.model.marshaller.UploadPartMarshaller;
import com.aliyun.oas.model.request.CancelMultipartUploadRequest;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.aliyun.oas.model.request.CreateVaultRequest;
import com.aliyun.oas.model.request.DeleteArchiveRequest;
import com.aliyun.oas.model.request.DeleteVaultRequest;
import com.aliyun.oas.model.request.DescribeJobRequest;
import com.aliyun.oas.model.request.DescribeVaultRequest;
import com.aliyun.oas.model.request.GetJobOutputRequest;
import com.aliyun.oas.model.request.InitiateJobRequest;
import com.aliyun.oas.model.request.InitiateMultipartUploadRequest;
import com.aliyun.oas.model.request.ListJobsRequest;
import com.aliyun.oas.model.request.ListMultipartUploadsRequest;
import com.aliyun.oas.model.request.ListPartsRequest;
import com.aliyun.oas.model.request.ListVaultsRequest;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.aliyun.oas.model.request.UploadPartRequest;
import com.aliyun.oas.utils.CodingUtils;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.ProxyServer;
import com.ning.http.client.Request;
import com.ning.http.client.filter.FilterContext;
import com.ning.http.client.filter.FilterException;
import com.ning.http.client.filter.IOExceptionFilter;
import com.ning.http.client.filter.RequestFilter;
import com.ning.http.client.filter.ResponseFilter;
import com.ning.http.client.providers.netty.NettyAsyncHttpProviderConfig;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.netty.channel.socket.nio.NioClientBossPool;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every operation method does the same two steps, marshall then execute, and reads only the fields
 * set by the constructor and init.
 */
public class OASClientAsync implements AliyunOASAsync {

    /**
     * Shared by the HTTP filters and LoggerHandler: requests and responses are logged at debug,
     * I/O exceptions at trace, and interface calls at info.
     */
    private static final Logger logger = LoggerFactory.getLogger(OASClientAsync.class);

    /**
     * Created once by init and closed by close; any operation called after close goes to a closed
     * client.
     */
    private AsyncHttpClient httpClient;
    private ServiceCredentials credentials;
    private ClientConfiguration conf;
    /**
     * Kept only so close can release it together with the boss and worker pools it was built on.
     */
    private NioClientSocketChannelFactory socketChannelFactory;
    /**
     * Timer handed to the Netty provider; kept so close can stop its thread.
     */
    private HashedWheelTimer nettyTimer;

    /**
     * Uses a default ClientConfiguration, so limits, timeouts, retries and proxy settings come
     * from its defaults.
     */
    public OASClientAsync(ServiceCredentials credentials) {
        this(credentials, new ClientConfiguration());
    }

    /**
     * init runs here, so conf must not be null: a null conf fails with a NullPointerException at
     * the first conf getter in init, before any client exists. credentials is not checked here and
     * is only used when an operation builds its marshaller.
     */
    public OASClientAsync(ServiceCredentials credentials, ClientConfiguration conf) {
        this.credentials = credentials;
        this.conf = conf;
        this.init();
    }

    /**
     * T is whatever the handler builds from the response; the future completes with the handler's
     * result. marshall runs on the caller's thread, so its exceptions surface here before any
     * network work, and an IOException while submitting becomes an OASClientException.
     */
    public <T> ListenableFuture<T> createVaultAsync(CreateVaultRequest createVaultRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new CreateVaultMarshaller(credentials, conf)
            .marshall(createVaultRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> deleteVaultAsync(DeleteVaultRequest deleteVaultRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new DeleteVaultMarshaller(credentials, conf)
            .marshall(deleteVaultRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> describeVaultAsync(DescribeVaultRequest describeVaultRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new DescribeVaultMarshaller(credentials, conf)
            .marshall(describeVaultRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> listVaultsAsync(ListVaultsRequest listVaultsRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new ListVaultsMarshaller(credentials, conf)
            .marshall(listVaultsRequest);
        return execute(request, handler);
    }

    /**
     * The archive body goes out with the request, while the response is left to the handler, as
     * for every operation.
     */
    public <T> ListenableFuture<T> uploadArchiveAsync(UploadArchiveRequest uploadArchiveRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new UploadArchiveMarshaller(credentials, conf)
            .marshall(uploadArchiveRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> deleteArchiveAsync(DeleteArchiveRequest deleteArchiveRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new DeleteArchiveMarshaller(credentials, conf)
            .marshall(deleteArchiveRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> initiateMultipartUploadAsync(
            InitiateMultipartUploadRequest initiateMultipartUploadRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException {
        Request request = new InitiateMultipartUploadMarshaller(credentials, conf)
            .marshall(initiateMultipartUploadRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> listMultipartUploadsAsync(
            ListMultipartUploadsRequest listMultipartUploadsRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException {
        Request request = new ListMultipartUploadsMarshaller(credentials, conf)
            .marshall(listMultipartUploadsRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> cancelMultipartUploadAsync(
            CancelMultipartUploadRequest cancelMultipartUploadRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException {
        Request request = new CancelMultipartUploadMarshaller(credentials, conf)
            .marshall(cancelMultipartUploadRequest);
        return execute(request, handler);
    }

    /**
     * Each part is sent as its own request, so several parts of one upload can be in flight at
     * once, limited by the configured maximum connections.
     */
    public <T> ListenableFuture<T> uploadPartAsync(UploadPartRequest uploadPartRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new UploadPartMarshaller(credentials, conf)
            .marshall(uploadPartRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> listPartsAsync(ListPartsRequest listPartsRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new ListPartsMarshaller(credentials, conf)
            .marshall(listPartsRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> completeMultipartUploadAsync(
            CompleteMultipartUploadRequest completeMultipartUploadRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException {
        Request request = new CompleteMultipartUploadMarshaller(credentials, conf)
            .marshall(completeMultipartUploadRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> initiateJobAsync(InitiateJobRequest initiateJobRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new InitiateJobMarshaller(credentials, conf)
            .marshall(initiateJobRequest);
        return execute(request, handler);
    }

    /**
     * The handler receives the response body as the library delivers it, so a large job output
     * need not be held in memory if the handler streams it.
     */
    public <T> ListenableFuture<T> getJobOutputAsync(GetJobOutputRequest getJobOutputRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new GetJobOutputMarshaller(credentials, conf)
            .marshall(getJobOutputRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> listJobsAsync(ListJobsRequest listJobsRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new ListJobsMarshaller(credentials, conf)
            .marshall(listJobsRequest);
        return execute(request, handler);
    }

    public <T> ListenableFuture<T> describeJobAsync(DescribeJobRequest describeJobRequest,
            AsyncHandler<T> handler) throws OASClientException, OASServerException {
        Request request = new DescribeJobMarshaller(credentials, conf)
            .marshall(describeJobRequest);
        return execute(request, handler);
    }

    /**
     * The proxy implements only AliyunOASAsync and forwards each call to this instance, so it
     * cannot be cast back to OASClientAsync, and closing this instance also ends the proxy's use.
     */
    public AliyunOASAsync withLogger() {
        return (AliyunOASAsync) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AliyunOASAsync.class}, new LoggerHandler());
    }

    /**
     * Order matters: the executors must exist before the channel factory and config that use them,
     * and the client is built last from the finished builder.
     */
    private void init() {
        // Serves both as the Netty worker pool and as the client's executor, so handler callbacks
        // and socket I/O run on threads from this pool.
        final ExecutorService executorService =
                Executors.newCachedThreadPool(new DaemonThreadedFactory("AsyncHttpClient-Callback"));
        // Registered as a provider property and also used for the boss pool below.
        final ExecutorService bossExecutor =
                Executors.newCachedThreadPool(new DaemonThreadedFactory("AsyncHttpClient-Boss"));
        NettyAsyncHttpProviderConfig nettyConfig = new NettyAsyncHttpProviderConfig();
        nettyConfig.addProperty("bossExecutorService", bossExecutor);
        // One boss thread accepts connection work; the worker count equals the processor count,
        // e.g. 8 available processors give 8 I/O workers. The boss pool gets its own timer,
        // separate from nettyTimer.
        socketChannelFactory =
                new NioClientSocketChannelFactory(new NioClientBossPool(bossExecutor, 1,
                        new HashedWheelTimer(new DaemonThreadedFactory("Hashed wheel timer")), null),
                        new NioWorkerPool(executorService, Runtime.getRuntime().availableProcessors()));
        nettyConfig.addProperty("socketChannelFactory", socketChannelFactory);
        // A second timer, distinct from the boss pool's, used by the provider for its scheduled
        // tasks such as timeouts.
        nettyTimer = new HashedWheelTimer(new DaemonThreadedFactory("Hashed wheel timer"));
        nettyConfig.setNettyTimer(nettyTimer);
        AsyncHttpClientConfig.Builder builder = new AsyncHttpClientConfig.Builder();
        // With pooling off, every request opens a new connection, so the maximum connections
        // setting caps concurrent requests rather than the size of an idle pool.
        builder.setMaximumConnectionsTotal(conf.getMaxConnections())
            .setConnectionTimeoutInMs(conf.getConnectionTimeoutMs())
            .setRequestTimeoutInMs(conf.getRequestTimeoutMs()).setAllowPoolingConnection(false)
            .setMaxRequestRetry(conf.getMaxRetry()).setUserAgent(conf.getUserAgent())
            .addRequestFilter(new RequestFilter() {
                // Only logs; returning ctx unchanged lets the request go out as built.
                public FilterContext filter(FilterContext ctx) throws FilterException {
                    logger.debug("Send request: {}", ctx.getRequest());
                    return ctx;
                }
            })
            .addResponseFilter(new ResponseFilter() {
                // Logs status and headers only; the body is left to the handler.
                public FilterContext filter(FilterContext ctx) throws FilterException {
                    logger.debug("Receive response: {}", ctx.getResponseStatus() + " "
                            + ctx.getResponseHeaders());
                    return ctx;
                }
            })
            .addIOExceptionFilter(new IOExceptionFilter() {
                // Returning ctx unchanged keeps the library's own handling of the failure,
                // including any retries up to the configured maximum.
                public FilterContext filter(FilterContext ctx) throws FilterException {
                    logger.trace("Exception: {}", ctx.getIOException());
                    return ctx;
                }
            }).setExecutorService(executorService).setAsyncHttpClientProviderConfig(nettyConfig);
        // When the proxy is disabled, host, port and credentials in conf are ignored.
        if (conf.isEnableProxy()) {
            ProxyServer proxy;
            // An empty username selects an unauthenticated proxy, and the password is then not
            // used.
            if (CodingUtils.isStringEmpty(conf.getProxyUsername())) {
                proxy = new ProxyServer(conf.getProxyHost(), conf.getProxyPort());
            } else {
                proxy =
                        new ProxyServer(conf.getProxyHost(), conf.getProxyPort(),
                                conf.getProxyUsername(), conf.getProxyPassword());
            }
            builder.setProxyServer(proxy);
        }
        // The builder is read once here; later changes to conf do not reach the client.
        httpClient = new AsyncHttpClient(builder.build());
    }

    /**
     * Closes the HTTP client and releases what init made for it: the channel factory with its
     * thread pools and boss timer, and the netty timer, which the HTTP client leaves to their
     * owner. No request can be sent afterwards.
     */
    public void close() {
        // The client is closed first so that no new request starts while the factory's pools and
        // the timer are being released.
        httpClient.close();
        socketChannelFactory.releaseExternalResources();
        nettyTimer.stop();
    }

    /**
     * Because this method throws OASClientException without declaring it, that exception is
     * unchecked; only failures while submitting are thrown here, while failures during the
     * exchange go to the handler and future.
     */
    private <T> ListenableFuture<T> execute(Request request, AsyncHandler<T> handler) {
        try {
            return httpClient.executeRequest(request, handler);
        } catch (IOException e) {
            throw new OASClientException("Http request failed.", e);
        }
    }

    /**
     * Forwards every call on the proxy, including Object methods such as toString, to the
     * enclosing client.
     */
    private class LoggerHandler implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // method.invoke wraps what the target throws in an InvocationTargetException, so
            // unwrapping its cause gives callers the same OASClientException or OASServerException
            // the direct call would throw.
            try {
                logger.info("{}: {}", method.getName(), args);
                // The interface methods are public and implemented by this class, so reflective
                // invocation on the outer instance reaches the same code as a direct call.
                Object result = method.invoke(OASClientAsync.this, args);
                // For the operation methods the result is the ListenableFuture, so this logs the
                // pending future, not the response.
                logger.debug("{}", result);
                return result;
            } catch (Exception e) {
                // rethrow the exception raised by the invoked client method
                throw e.getCause();
            }
        }
    }

    /**
     * Threads are daemons so an unclosed client does not keep the JVM alive; every thread from one
     * factory gets the same name tag.
     */
    private class DaemonThreadedFactory implements ThreadFactory {
        private String tag;

        public DaemonThreadedFactory(String tag) {
            this.tag = tag;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, tag);
            t.setDaemon(true);
            return t;
        }

    }

}

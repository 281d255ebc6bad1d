/*
 * Sends HTTP GET and POST requests to invoice-cloud endpoints through Apache HttpClient, and opens
 * download streams through java.net connections. doGet and doPost_returnOriginResponse each build
 * a new client with createHttpClient, which decides per URL whether the configured proxy applies
 * and installs an SSL socket factory using the default trust store and hostname checks. Both then
 * attach the shared timeouts from getRequestConfig, read the whole body as a string and turn a
 * non-200 status into KDBizException. doGetInputStream returns an open stream and its length
 * instead of a string, and sends non-http URLs through getHttpsConnection so they can use the
 * proxy.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.util.ErStdConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;

/**
 * Registered as a singleton bean; it keeps only static fields and no instance state, so the one
 * instance can serve concurrent callers.
 */
@Service(scope = Scope.Singleton)
public class HttpServiceHelper {
    private static Log logger = LogFactory.getLog(HttpServiceHelper.class);
    //默认发票云超时3分钟
    private static final int DEFAULT_OVERTIME = 3 * 60 * 1000;

    /**
     * Returns the body of a GET to url with the entries of paramMap added as query parameters. A
     * null paramMap sends only the parameters already in url, and each map value must be non-null
     * because toString is called on it. A non-200 status or a missing body raises KDBizException,
     * while I/O and URI syntax errors are logged and rethrown as RuntimeException.
     */
    public String doGet(String url, Map<String, Object> paramMap) {
        // The client is created from the raw url before it is normalised, so the proxy decision
        // sees the caller's string; try-with-resources closes the client on every exit.
        try (CloseableHttpClient httpClient = createHttpClient(url)) {
            //去掉URL中已有的协议头，再按原协议补上
            if (url.contains("http://")) {
                url = StringUtils.replace(url, "http://", "");
                url = StringUtils.replace(url, "https://", "");
                url = StringUtils.prependIfMissing(url, "http://");
            } else {
                url = StringUtils.replace(url, "https://", "");
                url = StringUtils.prependIfMissing(url, "https://");
            }
            logger.info("Get Request FINAL URL : " + url);

            URIBuilder uriBuilder = new URIBuilder(url);
            if (paramMap != null) {
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    // setParameter replaces a parameter of the same name already in the URL's
                    // query rather than adding a second one.
                    uriBuilder.setParameter(entry.getKey(), entry.getValue().toString());
                }
            }
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            httpGet.setConfig(getRequestConfig());

            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity responseEntity = httpResponse.getEntity();
            if (responseEntity == null) {
                throw new KDBizException("Http Get Response is Null");
            }
            // The body is consumed before the status check, so the entity is fully read even when
            // the call then fails.
            String resultStr = EntityUtils.toString(responseEntity);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new KDBizException("HttpInvokeError.  URL=" + url + "  STATUS=" + statusCode);
            }
            logger.info("Http Get Response:" + resultStr);
            return resultStr;
        } catch (IOException | URISyntaxException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the timeouts shared by both request methods: 5 s to open a connection, 1 s to lease
     * one from the client's pool, and DEFAULT_OVERTIME (180000 ms) of socket silence before a read
     * fails. Each call builds a new config and logs the read timeout.
     */
    public static RequestConfig getRequestConfig() {
        RequestConfig.Builder builder = RequestConfig
            .custom()
            .setConnectTimeout(5000)
            .setConnectionRequestTimeout(1000)
            .setSocketTimeout(DEFAULT_OVERTIME);
        logger.info("RequestConfig DEFAULT_OVERTIME(ms): " + DEFAULT_OVERTIME);
        return builder.build();
    }

    /**
     * Posts params as a JSON body to url and returns the raw response text, or null when the
     * response has no entity. A non-200 status raises KDBizException carrying the returned body.
     * Any IOException, including a read that passes the three-minute socket timeout, is logged and
     * replaced by a KDBizException reporting an invoice-cloud timeout, so the original exception
     * is not rethrown.
     */
    public String doPost_returnOriginResponse(String url, String params) {
        logger.info(String.format(ResManager.loadKDString("发起post请求 -- url:%1$s， params:%2$s","HttpServiceHelper_0","fi-arapcommon",new Object[0]), url, params));
        try (CloseableHttpClient httpClient = createHttpClient(url)) {
            HttpEntity reqFromEntity = new StringEntity(params, ContentType.APPLICATION_JSON);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(reqFromEntity);
            httpPost.setConfig(getRequestConfig());
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                return null;
            }
            // 响应内容
            String json = EntityUtils.toString(responseEntity);
            // Reading the body first lets the error message include the server's own failure text.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票云返回失败信息：%s","HttpServiceHelper_1","fi-arapcommon",new Object[0]), json));
            }
            return json;
        } catch (IOException e) {
            logger.info("doPost_returnOriginResponse-请求失败：" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请求失败：调用发票云接口超时，请检查接口网络是否通畅。","HttpServiceHelper_2","fi-arapcommon",new Object[0]));
        }
    }

    /**
     * 带代理地址配置（nonproxyhosts中的地址不走代理），校验证书与主机名
     * @return HttpClient
     */
    private static CloseableHttpClient  createHttpClient(String url){
        // 创建HttpClientBuilder
        HttpClientBuilder custom = HttpClients.custom();
        ErStdConfig.ProxyAddr proxyAddr = ErStdConfig.getHttpProxy();
        String nonProxyhHosts = ErStdConfig.get("nonproxyhosts");
        Boolean isProxy  = true;
        if (nonProxyhHosts != null) {
            Set<String> hostSet = Arrays.stream(nonProxyhHosts.split("\\|")).collect(Collectors.toSet());
            for (String host : hostSet) {
                String trimHost = host.trim();
                if (!"".equals(trimHost) && url.contains(trimHost)) {
                    isProxy = false;
                }
            }
        }
        // 代理地址配置
        if (isProxy && proxyAddr != null) {
            // When no proxy address is configured, no proxy is set even if isProxy is still true.
            HttpHost proxy = new HttpHost(proxyAddr.hostname, proxyAddr.port);
            custom.setProxy(proxy);
        }
        // 使用默认证书校验与主机名校验
        try {
            // Passing null loads the JVM's default trust store. A strategy that returns false
            // accepts no chain on its own, so every certificate still goes through the default
            // trust manager's checks.
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return false;
                }
            }).build();
            // The library's default verifier requires the hostname to match the server
            // certificate.
            javax.net.ssl.HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            SSLConnectionSocketFactory sslsf  = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
            return custom.setSSLSocketFactory(sslsf).build();
        } catch (NoSuchAlgorithmException e) {
            logger.info(e.getMessage());
        } catch (KeyManagementException e) {
            logger.info(e.getMessage());
        } catch (KeyStoreException e) {
            logger.info(e.getMessage());
        }
        return custom.build();
    }


    /**
     * 从URL获取文件流，支持http 与 https
     * @param url 文件地址
     * @return 含文件流（in）与长度（size）的Map，url为空时返回null
     */
    public static Map<String,Object> doGetInputStream(String url){
        // A null or empty url returns null, which is different from the map returned when opening
        // the connection fails.
        if(StringUtils.isEmpty(url)) {
            logger.info("HttpServiceHelper_doGetInputStream>>> url 为空");
            return null;
        }
        // The key "in" holds the open InputStream, which the caller must close. The key "size"
        // holds the Content-Length as a long, or -1 when the server sends none. On IOException the
        // error is logged and the map comes back empty, so callers must check for "in" and not
        // only for null.
        Map<String,Object> returnData = new HashMap<>(2);
        InputStream in = null;
        try {
            if(url.toLowerCase(Locale.ENGLISH).startsWith("http://")) {
                URL location = new URL(url);
                URLConnection openConnection = location.openConnection();
                returnData.put("in", openConnection.getInputStream());
                returnData.put("size", openConnection.getContentLengthLong());
                logger.info("HttpServiceHelper_doGetInputStream>>> http");
            }else {
                HttpURLConnection httpsConnection = getHttpsConnection(url);
                returnData.put("in", httpsConnection.getInputStream());
                returnData.put("size", httpsConnection.getContentLengthLong());
                logger.info("HttpServiceHelper_doGetInputStream>>> https");
            }
        } catch (IOException e) {
            logger.error("HttpServiceHelper_doGetInputStream>>>",e);
        }

        return returnData;
    }

    /**
     * Opens a connection to url but does not connect it yet, using the configured HTTP proxy when
     * one is set; the caller's getInputStream sends the actual request. The cast requires url to
     * use an HTTP-family scheme.
     */
    private static HttpURLConnection getHttpsConnection(String url) throws IOException {
        HttpURLConnection con = null;
        URL u = new URL(url);
        ErStdConfig.ProxyAddr httpProxy = ErStdConfig.getHttpProxy();
        if(httpProxy!=null) {
            InetSocketAddress addr = new InetSocketAddress(httpProxy.hostname,httpProxy.port);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
            con = (HttpURLConnection) u.openConnection(proxy);
        } else {
            con = (HttpURLConnection) u.openConnection();
        }

        return con;
    }

}

package com.lorritor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class HttpRequest {
    public enum AuthType {
        NONE,
        BASIC,
    }
    SSLContext sslContext;
    HttpURLConnection connection;

    public void setUrl(String url) {
        this.url = url;
        isHttps = (url.toLowerCase().startsWith("https:"));
    }

    String url;
    boolean isHttps;

    public AuthType getAuthType(){
        return authType;
    }

    AuthType authType = AuthType.NONE;

    Map<String, String> requestHeaders = new HashMap<String, String>();
    Map<String, String> formParams = new HashMap<String, String>();

    Map<String, String> extraParams = new HashMap<String, String>();
    String method = "GET";

    public HttpRequest() {
    }

    public HttpRequest(String url) {
        setUrl(url);
    }

    protected void setupSsl() {
        try {
            try {
                sslContext = SSLContext.getInstance("TLS");

                // 使用系统默认的证书校验
                sslContext.init(null, null, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());

                if (getAuthType().equals(AuthType.BASIC)) {

                }

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (KeyManagementException e) {
                throw new IOException(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected void applyHeaders() {
        try {
            connection.setRequestMethod(method.toUpperCase());

            if (requestHeaders == null || !requestHeaders.containsKey("Content-Type"))
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            if (requestHeaders != null) {
                for (String key : requestHeaders.keySet()) {
                    connection.addRequestProperty(key, requestHeaders.get(key));
                }
            }

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected void writeFormBody() {
        try {
            if (method.equalsIgnoreCase("post")) {

                StringBuffer sb = new StringBuffer();
                for (Object key : formParams.keySet()) {
                    if (sb.length() > 0)
                        sb.append("&");
                    sb.append(key + "=" + formParams.get(key));
                }
                if (sb.length() > 0) {
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    connection.getOutputStream().write(sb.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void connect() {
        try {
            if (isConnected())
                throw new IOException("连接已经打开");
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();
            if (isHttps)
                setupSsl();

            applyHeaders();

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void disconnect() {
        if (connection != null) {
            try {
                connection.disconnect();
            } finally {
                connection = null;
            }
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public void execute(InputStream inputStream, OutputStream outputStream) {
        try {
            try {
                connect();
                applyHeaders();
                writeFormBody();
                if (inputStream != null) {
                    byte[] buffer = new byte[10240];
                    int readLen = 0;
                    while ((readLen = inputStream.read(buffer)) > 0) {
                        connection.getOutputStream().write(buffer, 0, readLen);
                    }
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {

                    InputStream reader = connection.getInputStream();
                    int ch = 0;
                    while ((ch = reader.read()) != -1) {
                        outputStream.write(ch);
                    }
                } else if (code >= 400) {
                    InputStream reader = connection.getErrorStream();
                    ByteArrayOutputStream bodyBuff = new ByteArrayOutputStream();
                    int ch = 0;
                    while ((ch = reader.read()) != -1) {
                        bodyBuff.write(ch);
                    }
                    String body = new String(bodyBuff.toByteArray(), "UTF-8");
                    throw new IOException(body);
                } else {
                    throw new IOException("error response[" + code + "]");
                }
            } finally {
                disconnect();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String executeToString(InputStream in) {
        try {
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            execute(in,buff);
            return new String(buff.toByteArray(),"utf-8");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String postString(String postText) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(postText.getBytes("utf-8"));
            return executeToString(in);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public JSONObject requestJson(JSONObject body) {
        try {
            if (requestHeaders == null)
                requestHeaders = new HashMap<String, String>();
            if (!requestHeaders.containsKey("Content-Type"))
                requestHeaders.put("Content-Type", "application/json; charset=UTF-8");

            if (body == null) {
                String jsonStr = this.executeToString(null);
                return new JSONObject(jsonStr);
            } else {
                String jsonStr = this.postString(body.toString());
                return new JSONObject(jsonStr);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public JSONObject postJson(JSONObject body) {
        this.method = "POST";
        return requestJson(body);
    }

    /**
     * 不声明受检异常而直接抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

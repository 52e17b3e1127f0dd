/*
 * Provides URLConnection objects for http and https URLs that run the request through a shared
 * OkHttp client, whose name resolution goes through CineDns.lookup. open picks Secure for https
 * and Plain for http. Secure wraps a Plain and forwards connection calls to it, adding TLS details
 * read from the OkHttp handshake. Plain collects headers and body bytes until the first call that
 * needs the response. It then sends one request and keeps that Response for later calls, so
 * request settings must be made before any response, header or stream getter runs.
 */
package com.ralrirex;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Conexões HTTP e HTTPS sobre OkHttp, com resolução de nomes por CineDns.
 */
public final class CineHttp {
    /**
     * Shared base client; each connection derives a copy with its own timeouts and redirect
     * policy, and the copy shares the base client's pools.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(CineDns::lookup)
            .build();

    public static URLConnection open(URL url) throws IOException {
        // The scheme match ignores case, and any other scheme, such as ftp or file, is refused.
        if ("https".equalsIgnoreCase(url.getProtocol())) return new Secure(url);
        if ("http".equalsIgnoreCase(url.getProtocol())) return new Plain(url);
        throw new IOException("Use HTTP ou HTTPS");
    }

    /**
     * OkHttp performs TLS itself because of the https scheme of the URL; this class forwards calls
     * to delegate and reports handshake data.
     */
    private static final class Secure extends HttpsURLConnection {
        final Plain delegate;
        Secure(URL url) { super(url); delegate = new Plain(url); }

        @Override public void connect() throws IOException { delegate.connect(); }
        @Override public void disconnect() { delegate.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void setConnectTimeout(int value) { delegate.setConnectTimeout(value); }
        @Override public void setReadTimeout(int value) { delegate.setReadTimeout(value); }
        @Override public int getConnectTimeout() { return delegate.getConnectTimeout(); }
        @Override public int getReadTimeout() { return delegate.getReadTimeout(); }
        @Override public void setUseCaches(boolean value) { delegate.setUseCaches(value); }
        @Override public void setInstanceFollowRedirects(boolean value) { delegate.setInstanceFollowRedirects(value); }
        @Override public void setRequestMethod(String method) throws ProtocolException { delegate.setRequestMethod(method); }
        @Override public String getRequestMethod() { return delegate.getRequestMethod(); }
        @Override public void setDoOutput(boolean value) { delegate.setDoOutput(value); }
        @Override public boolean getDoOutput() { return delegate.getDoOutput(); }
        @Override public void setFixedLengthStreamingMode(int value) { delegate.setFixedLengthStreamingMode(value); }
        @Override public void setRequestProperty(String name, String value) { delegate.setRequestProperty(name, value); }
        @Override public void addRequestProperty(String name, String value) { delegate.addRequestProperty(name, value); }
        @Override public String getRequestProperty(String name) { return delegate.getRequestProperty(name); }
        @Override public int getResponseCode() throws IOException { return delegate.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return delegate.getResponseMessage(); }
        @Override public OutputStream getOutputStream() { return delegate.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return delegate.getInputStream(); }
        @Override public InputStream getErrorStream() { return delegate.getErrorStream(); }
        @Override public String getHeaderField(String name) { return delegate.getHeaderField(name); }
        @Override public Map<String, List<String>> getHeaderFields() { return delegate.getHeaderFields(); }
        @Override public int getContentLength() { return delegate.getContentLength(); }
        @Override public long getContentLengthLong() { return delegate.getContentLengthLong(); }

        /**
         * Sends the request if it has not run yet and returns its handshake; a failed request or a
         * response without TLS comes out as SSLPeerUnverifiedException.
         */
        private Handshake handshake() throws SSLPeerUnverifiedException {
            try {
                Handshake value = delegate.response().handshake();
                if (value == null) throw new SSLPeerUnverifiedException("Sessão TLS indisponível");
                return value;
            } catch (IOException error) { throw new SSLPeerUnverifiedException(error.toString()); }
        }
        /**
         * getCipherSuite declares no checked exception, so a missing handshake becomes
         * IllegalStateException here, while the local certificate and principal getters return
         * null instead.
         */
        @Override public String getCipherSuite() { try { return handshake().cipherSuite().javaName(); } catch (SSLPeerUnverifiedException error) { throw new IllegalStateException(error); } }
        @Override public Certificate[] getLocalCertificates() { try { return handshake().localCertificates().toArray(new Certificate[0]); } catch (SSLPeerUnverifiedException error) { return null; } }
        /**
         * The peer getters pass the checked exception on, as their HttpsURLConnection signatures
         * allow.
         */
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return handshake().peerCertificates().toArray(new Certificate[0]); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return handshake().peerPrincipal(); }
        @Override public Principal getLocalPrincipal() { try { return handshake().localPrincipal(); } catch (SSLPeerUnverifiedException error) { return null; } }
    }

    /**
     * Buffers the whole request body in memory and sends it only when the response is first
     * needed. The header map ignores case, so setting 'content-type' replaces an earlier
     * 'Content-Type'.
     */
    private static final class Plain extends HttpURLConnection {
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        Response response;

        Plain(URL url) { super(url); }

        /**
         * Synchronized and memoized, so repeated or concurrent getters send the request only once
         * and then reuse the stored response.
         */
        synchronized Response response() throws IOException {
            if (response != null) return response;
            // A timeout of 0, the HttpURLConnection default, also means no timeout in OkHttp.
            // Redirects that switch between http and https are not followed.
            OkHttpClient client = CLIENT.newBuilder()
                    .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                    .followRedirects(getInstanceFollowRedirects())
                    .followSslRedirects(false)
                    .build();
            Request.Builder builder = new Request.Builder().url(url.toString());
            for (Map.Entry<String, String> header : headers.entrySet()) builder.header(header.getKey(), header.getValue());
            RequestBody body = null;
            // A body is sent when output was requested or the method is POST, PUT or PATCH. If
            // getOutputStream was used on a GET, the method becomes POST. A POST with no bytes
            // written sends an empty body.
            if (getDoOutput() || "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
                if ("GET".equals(method)) method = "POST";
                // The media type comes from the Content-Type header and falls back to
                // application/octet-stream.
                body = RequestBody.create(MediaType.parse(headers.containsKey("Content-Type") ? headers.get("Content-Type") : "application/octet-stream"), output.toByteArray());
            }
            response = client.newCall(builder.method(method, body).build()).execute();
            // Setting connected makes setRequestProperty, and through it addRequestProperty,
            // refuse later header changes.
            connected = true;
            return response;
        }

        @Override public void connect() throws IOException { response(); }
        /**
         * Closes only a response that already exists and never starts a request.
         */
        @Override public void disconnect() { if (response != null) response.close(); }
        @Override public boolean usingProxy() { return false; }
        @Override public int getResponseCode() throws IOException { return response().code(); }
        @Override public String getResponseMessage() throws IOException { return response().message(); }
        @Override public OutputStream getOutputStream() { setDoOutput(true); return output; }
        /**
         * Status 400 and above throws FileNotFoundException, so that body is reachable only
         * through getErrorStream, which returns null below 400 or when the request fails.
         */
        @Override public InputStream getInputStream() throws IOException { if (getResponseCode() >= 400) throw new FileNotFoundException("HTTP " + getResponseCode()); return response().body().byteStream(); }
        @Override public InputStream getErrorStream() { try { return getResponseCode() >= 400 ? response().body().byteStream() : null; } catch (IOException error) { return null; } }
        @Override public void setRequestProperty(String name, String value) { if (connected) throw new IllegalStateException("Conexão iniciada"); headers.put(name, value); }
        /**
         * Repeated values are joined into one comma-separated header, so adding 'b' to 'a' gives
         * 'a, b'.
         */
        @Override public void addRequestProperty(String name, String value) { setRequestProperty(name, headers.containsKey(name) ? headers.get(name) + ", " + value : value); }
        @Override public String getRequestProperty(String name) { return headers.get(name); }
        /**
         * The header and length getters swallow request failures and return null, an empty map or
         * -1.
         */
        @Override public String getHeaderField(String name) { try { return response().header(name); } catch (IOException error) { return null; } }
        @Override public Map<String, List<String>> getHeaderFields() { try { return response().headers().toMultimap(); } catch (IOException error) { return Collections.emptyMap(); } }
        @Override public long getContentLengthLong() { try { return response().body().contentLength(); } catch (IOException error) { return -1; } }
        /**
         * A length above Integer.MAX_VALUE and an unknown length both come out as -1.
         */
        @Override public int getContentLength() { long value = getContentLengthLong(); return value > Integer.MAX_VALUE ? -1 : (int) value; }
    }
}

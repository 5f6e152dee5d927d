package de.tornevan.beto.backend.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.tornevan.beto.R;
import de.tornevan.beto.exception.RestServiceException;
import de.tornevan.beto.gui.application.Beto;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class encapsulates methods for asynchronous http-requests.
 */
public class RestRequestTask<T> extends AsyncTask<Object, Integer, RestTaskResult<T>> {

    /**
     * Every request body is sent as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Use this if you do not need a callback
     */
    public static final String NO_REQUEST_ID = "";

    private RestRequestType type;
    private String path;
    private boolean retryOnFail;
    private ConnectivityRetryManager retryManager;
    private RestRequestCallback<T> callback;
    private String requestId;
    private Class<T> resultClass;
    private Object[] params;
    private Gson gson;

    /**
     * Only servers whose chain verifies against the single bundled certificate are accepted. The
     * system trust store is not used.
     */
    public static OkHttpClient createOkHttpClient(Context context) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, IOException, KeyStoreException {
        OkHttpClient okHttpClient = new OkHttpClient();

        // set up ssl-connection using certificate in raw resources
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream cert = context.getResources().openRawResource(R.raw.ssl_certificate_android);
        Certificate ca;
        try {
            ca = cf.generateCertificate(cert);
        } finally {
            cert.close();
        }

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty keystore, so the bundled certificate is the only
        // trust anchor.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);

        okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
        okHttpClient.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Only this exact hostname passes verification. Any other host in the path fails
                // the TLS handshake with an IOException.
                return hostname.equals("api-balancer.example");
            }
        });

        return okHttpClient;
    }

    /**
     * Creates a new RestRequestTask, which allows you to execute a http-request and to handle the request result
     * inside a callback.
     *
     * @param type              The type of the Http-Request to be thrown
     * @param path              The request url
     * @param retryOnFail       Whether or not to retry failed requests (except RestServiceExceptions with response code within 400...500)
     * @param retryManager      The manager, which will handle failed requests, if retry is desired.
     * @param resultClass       The result data nature
     */
    public RestRequestTask(RestRequestType type, String path, boolean retryOnFail,
                           ConnectivityRetryManager retryManager,
                           Class<T> resultClass) {

        // Without a callback, results are discarded, and NO_REQUEST_ID marks the request as having
        // none.
        this(type, path, retryOnFail, retryManager, null, NO_REQUEST_ID, resultClass);
    }

    /**
     * Creates a new RestRequestTask, which allows you to execute a http-request and to handle the request result
     * inside a callback.
     *
     * @param type              The type of the Http-Request to be thrown
     * @param path              The request url
     * @param retryOnFail       Whether or not to retry failed requests (except RestServiceExceptions with response code within 400...500)
     * @param retryManager      The manager, which will handle failed requests, if retry is desired.
     * @param callback          The callback, which will be called when the request succeeds or fails
     * @param requestId         The id representing the request. Use this, if you have different request and want to
     *                          handle non-overlapping results
     * @param resultClass       The result data nature
     */
    @SuppressWarnings("unchecked")
    public RestRequestTask(RestRequestType type, String path, boolean retryOnFail,
                           ConnectivityRetryManager retryManager,
                           RestRequestCallback<T> callback, String requestId, Class<T> resultClass) {
        this.type = type;
        this.path = path;
        this.retryOnFail = retryOnFail;
        this.retryManager = retryManager;
        this.callback = callback;
        this.requestId = requestId;
        this.resultClass = resultClass;

        initGson();
    }

    private void initGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {
                // A registered Date adapter takes precedence over setDateFormat, so dates must be
                // epoch milliseconds in JSON. A string date fails with an exception here.
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        gson = builder.create();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected RestTaskResult<T> doInBackground(Object... params) {
        this.params = params;
        OkHttpClient client = null;
        try {
            // A new client and trust setup are built on every execution, including retries.
            client = createOkHttpClient(Beto.getAppContext());
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            Log.w("RestRequestTask", "Exception while creating okHttpClient.");
            e.printStackTrace();
            // Setup failures return as exceptions, so onPostExecute will retry them when
            // retryOnFail is set.
            return new RestTaskResult<>(e);
        }

        RestTaskResult<T> result;
        // Only params[0] is serialized as the body. Any further params are only kept for a retry.
        Request request = getRequest(params);
        try {
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            // Only 2xx counts as success. Redirect codes that are not followed become a
            // RestServiceException.
            if (responseCode >= 200 && responseCode < 300) {
                result = createRestTaskResult(response);
            } else {
                Log.w("RestRequestTask",
                        type.name() + " on " + request.urlString() + " failed with response code " + responseCode);
                result = new RestTaskResult<>(new RestServiceException(responseCode));
                response.body().close();
            }
        } catch (IOException e) {
            Log.w("RestRequestTask", "IOException on " + type.name() + " " + request.urlString());
            e.printStackTrace();
            result = new RestTaskResult<>(e);
        }
        return result;
    }

    @NonNull
    private RestTaskResult<T> createRestTaskResult(Response response) throws IOException {
        RestTaskResult<T> result;
        // With a null resultClass, the raw body string is passed through, so T must then accept a
        // String.
        if (resultClass == null) {
            result = new RestTaskResult<>(response.body().string());
        } else {
            result = new RestTaskResult<>(gson.fromJson(response.body().string(), resultClass));
        }
        return result;
    }

    @Override
    protected void onPostExecute(RestTaskResult<T> result) {
        if (result.isException() && retryOnFail) {
            if (result.getException() instanceof RestServiceException) {
                int responseCode = ((RestServiceException) result.getException()).getResponseCode();
                // Codes 400 to 500 inclusive go to the callback without retrying. That includes
                // 500 but not 501 and above, and 3xx codes are retried too.
                if (responseCode < 400 || responseCode > 500) {
                    // A retry is silent: the callback gets nothing until some later attempt
                    // succeeds or fails terminally. With a null retryManager this throws.
                    retryRequest();
                } else {
                    if (callback != null) {
                        callback.onRequestFail(result.getException(), requestId);
                    }
                }
            } else {
                retryRequest();
            }
        } else {
            if (callback != null) {
                if (result.isException()) {
                    callback.onRequestFail(result.getException(), requestId);
                } else {
                    callback.onRequestSuccess(result.getResult(), requestId);
                }
            }
        }
    }

    private void retryRequest() {
        // The copy forces retryOnFail to true and reuses the stored params, so the same body is
        // resent.
        retryManager.retryLater(new RestRequestTask<T>(type, path, true, retryManager, callback, requestId, resultClass), params);
    }

    private Request getRequest(Object... params) {
        RequestBody body = null;
        if (params.length > 0) {
            // For GET no body is attached. For POST and PUT an empty params array leaves the body
            // null, which the builder rejects.
            body = RequestBody.create(JSON, gson.toJson(params[0]));
        }

        Request request;

        switch (type) {
            case GET:
                request = new Request.Builder()
                        .url(path)
                        .get()
                        .build();
                break;
            case POST:
                request = new Request.Builder()
                        .url(path)
                        .post(body)
                        .build();
                break;
            case PUT:
                request = new Request.Builder()
                        .url(path)
                        .put(body)
                        .build();
                break;
            case DELETE:
                request = new Request.Builder()
                        .url(path)
                        .delete(body)
                        .build();
                break;
            default:
                // Unreachable for the four current constants. It protects against a type added
                // without a case here.
                throw new IllegalArgumentException();
        }

        return request;
    }
}

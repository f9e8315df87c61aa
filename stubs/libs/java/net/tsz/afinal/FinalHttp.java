// Stand-in for afinal's FinalHttp: only what SugarTrend calls.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP through okhttp: GET with the fields as query, POST as a form (multipart when files are
 * added). Headers added here go with every later request; a header added again replaces the earlier
 * value. A request that fails to connect or read is tried again up to the retry count. The body of a
 * 2xx answer goes to onSuccess as a String; another status goes to onFailure with the status code and
 * the body; a connection failure to onFailure(e, 0, e.getMessage()).
 */
public class FinalHttp {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int timeoutMillis = 10 * 1000;
    private int retryCount;

    public void addHeader(String name, String value) {
        synchronized (headers) {
            headers.put(name, value);
        }
    }

    public void configTimeout(int timeout) {
        timeoutMillis = timeout;
    }

    public void configRequestExecutionRetryCount(int count) {
        retryCount = count;
    }

    public <T> void get(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
        send(new RequestMaker() {
            @Override
            public Request.Builder make() {
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> field : params.getFields().entrySet()) {
                        query.addQueryParameter(field.getKey(), field.getValue());
                    }
                }
                return new Request.Builder().url(query.build()).get();
            }
        }, callBack);
    }

    public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
        send(new RequestMaker() {
            @Override
            public Request.Builder make() {
                RequestBody body;
                if (params == null || params.getFiles().isEmpty()) {
                    FormBody.Builder form = new FormBody.Builder();
                    if (params != null) {
                        for (Map.Entry<String, String> field : params.getFields().entrySet()) {
                            form.add(field.getKey(), field.getValue());
                        }
                    }
                    body = form.build();
                } else {
                    MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (Map.Entry<String, String> field : params.getFields().entrySet()) {
                        multipart.addFormDataPart(field.getKey(), field.getValue());
                    }
                    for (Map.Entry<String, File> file : params.getFiles().entrySet()) {
                        multipart.addFormDataPart(file.getKey(), file.getValue().getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), file.getValue()));
                    }
                    body = multipart.build();
                }
                return new Request.Builder().url(url).post(body);
            }
        }, callBack);
    }

    private interface RequestMaker {
        Request.Builder make();
    }

    private <T> void send(final RequestMaker maker, final AjaxCallBack<T> callBack) {
        final Map<String, String> sentHeaders;
        synchronized (headers) {
            sentHeaders = new LinkedHashMap<String, String>(headers);
        }
        final OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        final int attempts = retryCount + 1;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request.Builder builder = maker.make();
                    for (Map.Entry<String, String> header : sentHeaders.entrySet()) {
                        builder.header(header.getKey(), header.getValue());
                    }
                    Request request = builder.build();
                    // After an I/O failure the next try starts at once, with no pause, whereas
                    // afinal's retry handler sleeps a moment before trying again.
                    for (int attempt = 1; ; attempt++) {
                        try {
                            deliver(client.newCall(request).execute(), callBack);
                            return;
                        } catch (IOException e) {
                            if (attempt >= attempts) {
                                throw e;
                            }
                        }
                    }
                } catch (final IOException | IllegalArgumentException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, 0, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void deliver(Response response, final AjaxCallBack<T> callBack) throws IOException {
        final int code = response.code();
        final boolean successful = response.isSuccessful();
        final byte[] bytes;
        final Charset charset;
        try {
            ResponseBody responseBody = response.body();
            bytes = responseBody == null ? new byte[0] : responseBody.bytes();
            charset = responseBody == null || responseBody.contentType() == null
                    ? UTF_8 : responseBody.contentType().charset(UTF_8);
        } finally {
            response.close();
        }
        final String body = new String(bytes, charset);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    // onLoading comes just once, after the whole body has been read, with both
                    // counts equal to its length; afinal reports progress while it reads instead.
                    callBack.onLoading(bytes.length, bytes.length);
                    callBack.onSuccess((T) body);
                } else {
                    callBack.onFailure(new IOException("HTTP " + code), code, body);
                }
            }
        });
    }
}

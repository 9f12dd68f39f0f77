/*
 * Base of the SDK's services: a config of type T fetched from the game server, persisted in
 * DataCenter and read back when the service is created, and postRequest, which posts an action's
 * params as JSON to the game server off the UI thread and routes the reply {code, msg, data} to a
 * RequestHandler on that worker thread.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class BaseService<T> {

    public interface RequestHandler<R> {
        void onPostRequestSuccess(String rawString, R data, String msg);

        /**
         * No good answer came: code is the HTTP status, or -1 when the server was not reached.
         */
        void onPostRequestFail(String rawString, int code, String msg);

        /**
         * The server answered with a code other than "0".
         */
        void onPostRequestServerError(String rawString, String code, String msg);
    }

    /**
     * One worker, so that requests are answered in the order they were made.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xsbusi-request");
        thread.setDaemon(true);
        return thread;
    });
    private static final int CONFIG_TRIES = 3;
    private static final long CONFIG_RETRY_DELAY = 1000;
    private static final int TIMEOUT = 10 * 1000;

    protected T config;

    protected BaseService() {
        String saved = DataCenter.getString(configKey(), null);
        if (saved != null) {
            config = JSON.parseObject(saved, configType());
        }
    }

    private String configKey() {
        return "config_" + getClass().getSimpleName();
    }

    private Type configType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * A service without an expiry of its own fetches whenever checkConfigUpdate is called.
     */
    protected boolean isExpired() {
        return true;
    }

    protected void onUpdateConfigSuccess() {
    }

    protected void onUpdateConfigFailOver() {
    }

    protected String getRequestAction() {
        return null;
    }

    protected Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * A blocked update holds its caller until the config has arrived or the tries ran out.
     */
    protected boolean isUpdateBlocked() {
        return false;
    }

    public void checkConfigUpdate() {
        if (!isExpired()) {
            return;
        }
        Future<?> update = EXECUTOR.submit(this::updateConfig);
        if (isUpdateBlocked()) {
            try {
                update.get();
            } catch (Exception e) {
                XSSDKDebug.onError("ERROR_CONFIG_UPDATE_" + getRequestAction());
            }
        }
    }

    private void updateConfig() {
        for (int i = 0; i < CONFIG_TRIES; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(CONFIG_RETRY_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
            boolean[] updated = {false};
            request(getRequestAction(), getRequestParams(), configType(), new RequestHandler<T>() {
                @Override
                public void onPostRequestSuccess(String rawString, T data, String msg) {
                    config = data;
                    restoreConfig();
                    updated[0] = true;
                }

                @Override
                public void onPostRequestFail(String rawString, int code, String msg) {
                }

                @Override
                public void onPostRequestServerError(String rawString, String code, String msg) {
                }
            });
            if (updated[0]) {
                onUpdateConfigSuccess();
                return;
            }
        }
        onUpdateConfigFailOver();
    }

    /**
     * Persists config, so that a new instance of this service reads it back.
     */
    protected void restoreConfig() {
        DataCenter.putString(configKey(), JSON.toJSONString(config));
    }

    protected <R> void postRequest(String action, Map<String, Object> params, RequestHandler<R> handler) {
        Type type = ((ParameterizedType) handler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        EXECUTOR.execute(() -> request(action, params, type, handler));
    }

    /**
     * Actions are joined to the server address with one slash, with or without a leading one.
     */
    private <R> void request(String action, Map<String, Object> params, Type type, RequestHandler<R> handler) {
        String raw = null;
        int httpCode = -1;
        BaseRespBean head = null;
        R data = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(XSBusi.serverUrl + "/" + action.replaceFirst("^/", "")).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8));
            }
            httpCode = connection.getResponseCode();
            raw = read(httpCode < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (httpCode == HttpURLConnection.HTTP_OK) {
                data = JSON.parseObject(raw, type);
                head = JSON.parseObject(raw, BaseRespBean.class);
            }
        } catch (Exception e) {
            XSSDKDebug.onError("REQUEST_ERROR " + action + " " + e);
        }
        if (head == null) {
            handler.onPostRequestFail(raw, httpCode, "网络请求失败，请检查您的网络链接");
        } else if ("0".equals(head.code)) {
            handler.onPostRequestSuccess(raw, data, head.msg);
        } else {
            handler.onPostRequestServerError(raw, head.code, head.msg);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

package app.common.http.callback.main;

import android.os.Handler;

import com.pelravo.js_view_app.util.http.OkHttpUtil;
import com.pelravo.js_view_app.util.http.ReqCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads an OkHttp response as text (inflating gzip when asked) and hands the result or the error
 * to the ReqCallBack on the handler's thread.
 */
public class MainThreadCallBack implements Callback {
    public final Handler mHandler;
    public final boolean mIsGzip;
    public final ReqCallBack<String> mReqCallBack;

    public MainThreadCallBack(Handler handler, boolean isGzip, ReqCallBack<String> reqCallBack) {
        mHandler = handler;
        mIsGzip = isGzip;
        mReqCallBack = reqCallBack;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls this on its own thread; the post moves the callback onto the handler's.
        mHandler.post(() -> mReqCallBack.onFail(e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response r = response) {
            if (!r.isSuccessful()) {
                // A non-2xx code reaches onFail like a network error.
                throw new IOException("response code:" + r.code());
            }
            ResponseBody body = r.body();
            // result is null when there is no body, and onSuccess gets it as is.
            String result = body == null ? null : OkHttpUtil.bodyToString(body, mIsGzip);
            mHandler.post(() -> mReqCallBack.onSuccess(result));
        } catch (IOException e) {
            // onFailure posts too, so an IOException raised here also reaches onFail on the
            // handler.
            onFailure(call, e);
        }
    }
}

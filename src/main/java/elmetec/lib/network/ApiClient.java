/*
 * Builds Retrofit services from a base URL with a Gson converter and runs their calls
 * asynchronously through a single shared instance. request shows an optional loading dialog on the
 * activity that ActivityLifecycle reports as current, enqueues the call and posts the outcome to
 * the main thread. A 2xx response closes the dialog and passes the body to setResponse; any other
 * status or failure goes through fail, which closes the dialog, may show a toast and then calls
 * error.
 */
package elmetec.lib.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import elmetec.lib.common.ActivityLifecycle;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services and runs their calls. Results reach the callback on the main thread,
 * with a loading dialog and an error toast on the current screen when the options ask for them.
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();
    /**
     * Bound to the main looper, so results reach callbacks on the UI thread whatever thread
     * Retrofit reports on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * A new Retrofit is built on every call. Retrofit requires baseUrl to end in '/' and throws
     * IllegalArgumentException otherwise.
     */
    public static <T> T create(String baseUrl, Class<T> service) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(service);
    }

    public <T> void request(final RequestOptions options, Call<T> call, final ResponseCallback callback) {
        final Activity activity = ActivityLifecycle.getCurrentActivity();
        // ProgressDialog.show touches the UI, so request must be called on the main thread when
        // showLoading is set. No dialog appears when there is no current activity or it is
        // finishing; the dialog belongs to the activity current at this moment.
        final ProgressDialog loading = (options.showLoading && activity != null && !activity.isFinishing())
                ? ProgressDialog.show(activity, null, null, true) : null;

        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, final Response<T> response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            finish(loading);
                            // Calls to finish first, so the callback may start new work with the
                            // old dialog already gone; the body can be null, for example for a 204
                            // response.
                            callback.setResponse(response.body());
                        } else {
                            // A non-2xx status becomes an HttpException built from the response,
                            // so its message carries the status code and reason.
                            fail(options, loading, new HttpException(response), callback);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<T> call, final Throwable t) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(options, loading, t, callback);
                    }
                });
            }
        });
    }

    private void finish(ProgressDialog loading) {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    private void fail(RequestOptions options, ProgressDialog loading, Throwable t, ResponseCallback callback) {
        finish(loading);
        // Read again at failure time, so the toast goes to whatever screen is current then, which
        // may not be the one that started the request.
        Activity activity = ActivityLifecycle.getCurrentActivity();
        if (options.showError && activity != null) {
            // String.valueOf turns a null message into the text "null" rather than failing.
            Toast.makeText(activity, String.valueOf(t.getMessage()), Toast.LENGTH_SHORT).show();
        }
        // Always called after the dialog is closed, whether or not a toast was shown.
        callback.error(t);
    }
}

/*
 * Supplies process-wide Retrofit service objects backed by one OkHttp client with two-second
 * connect and read timeouts, Gson parsing and RxJava 2 Observables. getInstance returns a
 * singleton created on first use through a holder class. Each getter builds the shared Retrofit
 * instance if neither getter has built it yet, then creates and caches its own service proxy.
 */
package xu.two.tv.app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import xu.two.tv.app.network.api.INetworkRx2;
import xu.two.tv.app.network.api.IPassWord;

/**
 * 初始化绑定okhttp,retrofit,rxjava等框架<br>
 */
public class NetworkUtil {
    private static OkHttpClient okHttpClient =
            new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build();

    private static Converter.Factory gsonConverterFactory = GsonConverterFactory.create();
    private static CallAdapter.Factory rxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create();
    /**
     * Static and shared by both getters, so whichever getter runs first builds it and the other
     * reuses it.
     */
    private static Retrofit mRetrofit2;
    private IPassWord mIPassWord;
    private INetworkRx2 mINetworkRx2;

    private NetworkUtil() {
    }

    public static NetworkUtil getInstance() {
        return NetworkUtilHolder.INSTANCE;
    }

    public IPassWord getIPassWord() {
        // The proxy is created once per singleton, and later calls return the cached one.
        if (mIPassWord == null) {
            if (mRetrofit2 == null) {
                mRetrofit2 = new Retrofit.Builder()
                        .client(okHttpClient)
                        .baseUrl("http://www.baidu.com/")
                        .addConverterFactory(gsonConverterFactory)
                        .addCallAdapterFactory(rxJava2CallAdapterFactory)
                        .build();
            }
            // An absolute URL passed through @Url replaces the base URL for that call.
            mIPassWord = mRetrofit2.create(IPassWord.class);
        }
        return mIPassWord;
    }

    public INetworkRx2 getINetworkRx2() {
        if (mINetworkRx2 == null) {
            if (mRetrofit2 == null) {
                mRetrofit2 = new Retrofit.Builder()
                        .client(okHttpClient)
                        .baseUrl("http://www.baidu.com/")
                        .addConverterFactory(gsonConverterFactory)
                        .addCallAdapterFactory(rxJava2CallAdapterFactory)
                        .build();
            }
            mINetworkRx2 = mRetrofit2.create(INetworkRx2.class);
        }
        return mINetworkRx2;
    }

    /**
     * The JVM initializes this holder only when getInstance first touches it, which gives lazy,
     * once-only construction.
     */
    private static class NetworkUtilHolder {
        private static final NetworkUtil INSTANCE = new NetworkUtil();
    }

}

/*
 * Declares a Retrofit GET to a caller-given URL, returning the raw response body.
 */
package xu.two.tv.app.network.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface INetworkRx2 {
    @GET
    Observable<ResponseBody> get(@Url String url);
}

/*
 * Declares a Retrofit GET to a caller-given URL whose JSON body Gson turns into a list of
 * PropertiesInfo.
 */
package xu.two.tv.app.network.api;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Url;

import xu.two.tv.app.business.PropertiesInfo;

public interface IPassWord {
    @GET
    Observable<List<PropertiesInfo>> get(@Url String url);
}

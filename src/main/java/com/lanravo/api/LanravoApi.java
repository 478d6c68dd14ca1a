package com.lanravo.api;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.SupportInfo;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The game-wide calls of the SDK's server: settings, OTA config, ad units, replay settings and
 * support.
 */
public interface LanravoApi {

    /**
     * A 403 means the game is refused; its body may carry the out.of.date.prompt setting.
     */
    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/v1/ota/config")
    void getOTAVersionConfig(Callback<OTAConfig> callback);

    /**
     * The units of every location; getMoPubUnitsMatch asks for one.
     */
    @GET("/v1/ads/units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> callback);

    /**
     * location fills one path segment.
     */
    @GET("/v1/ads/units/{location}")
    void getMoPubUnitsMatch(@Path("location") String location, Callback<MoPubAdUnits[]> callback);

    @GET("/v1/replay/settings")
    void getReplaySettings(Callback<ReplaySettings> callback);

    @GET("/v1/support/subjects")
    void getSupportTicketSubjects(Callback<SupportInfo> callback);

    /**
     * The callback gets the raw Response; no body is parsed.
     */
    @POST("/v1/support/tickets")
    void createSupportTicket(@Body Map<String, String> ticket, Callback<Response> callback);
}

/*
 * Declares the Retrofit endpoints the app calls for source templates, streaming control, output
 * destinations, video-session invite codes, notes, plans, billing and the client version check.
 * Retrofit builds the implementation from these annotations: paths starting with a slash resolve
 * against the host root of the configured base URL, and one template lookup uses a full URL that
 * replaces the base. Each call returns an RxJava type, so nothing is sent until subscription, and
 * each new subscription sends the request again. Methods typed Response<...> return non-2xx
 * statuses as values, while the others report them as errors.
 */
package com.garrilin.switcher.api

import com.garrilin.switcher.model.ClientAppVersion
import com.garrilin.switcher.model.DisconnectVonageDTO
import com.garrilin.switcher.model.InstagramConfirmationRequest
import com.garrilin.switcher.model.InstagramResponse
import com.garrilin.switcher.model.LinkedInAddAccountResponse
import com.garrilin.switcher.model.LinkedInAuthParameters
import com.garrilin.switcher.model.LocalFile
import com.garrilin.switcher.model.Note
import com.garrilin.switcher.model.NoteAddDTO
import com.garrilin.switcher.model.NoteWrapper
import com.garrilin.switcher.model.Output
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.PlanUsage
import com.garrilin.switcher.model.Principal
import com.garrilin.switcher.model.PurchaseDto
import com.garrilin.switcher.model.RTCValidate
import com.garrilin.switcher.model.RTMPDestination
import com.garrilin.switcher.model.SocialMediaDestination
import com.garrilin.switcher.model.SocialMediaView
import com.garrilin.switcher.model.StreamingInitializationSettings
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.model.TemplateCombination
import com.garrilin.switcher.model.TwitchAccountRequestBody
import com.garrilin.switcher.model.TwitchAuthParameters
import com.garrilin.switcher.model.VonageSessionParams
import com.garrilin.switcher.model.source.SoundSource
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.ArrayList
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {

    /**
     * Gets templates default
     *
     * @return array list of templates default
     */
    @GET("/l2s-service/sources/images/default")
    fun getTemplatesDefault(@Query("cb") cacheBreaker: String): Observable<ArrayList<Template>>


    /**
     * Gets template default
     * @param url url
     * @return the default template
     */
    @GET("https://cdn.switcher.example/switcher/{path}")
    fun getTemplatesDefault(@Path("path") url: String, @Query("cb") cacheBreaker: String): Observable<Template>

    /**
     * Retrofit appends cb as a query parameter, so passing a new value makes the request URL
     * differ from earlier ones for the same path.
     */
    @GET("/l2s-service/sources/images")
    fun getTemplatesImages(@Query("cb") cacheBreaker: String): Observable<ArrayList<Template>>

    @GET("/l2s-service/sources/lower-thirds")
    fun getTemplatesLowerThirds(@Query("cb") cacheBreaker: String): Observable<ArrayList<Template>>

    /**
     * Unlike the other template lists, this one is parsed into SoundSource elements, so the reply
     * must have that shape.
     */
    @GET("/l2s-service/sources/sound-effects")
    fun getTemplatesSoundEffects(@Query("cb") cacheBreaker: String): Observable<ArrayList<SoundSource>>


    /**
     * Initialize streaming
     *
     * @param settings the settings
     * @return the response
     */
    @POST("/l2s-service/streaming/initialize")
    fun initializeStreaming(@Body settings: StreamingInitializationSettings?): Observable<Response<Void>>

    /**
     * Start streaming
     *
     * @return the response
     */
    @POST("/l2s-service/streaming/live/start")
    fun startStreaming(): Observable<Response<Void>>

    /**
     * Stop streaming
     *
     * @return the response
     */
    @POST("/l2s-service/streaming/live/stop")
    fun stopStreaming(): Observable<Response<Void>>


    /**
     * Gets templates combinations
     *
     * @return array list of templates combinations
     */
    @GET("/l2s-service/sources/combinations")
    fun getTemplatesCombinations(@Query("cb") cacheBreaker: String): Observable<ArrayList<Template>>


    /**
     * Gets combination details
     *
     * @param combinationId the id of the combination
     * @return the combination details
     */
    @GET("/l2s-service/sources/combinations/{id}")
    fun getCombinationDetails(@Path("id") combinationId: String, @Query("cb") cacheBreaker: String): Observable<TemplateCombination>


    // RTMP calls
    @POST("/l2s-service/rtmp")
    fun addRTMPDestination(@Body rtmpDestination: RTMPDestination): Observable<Response<Void>>

    /**
     * The id is URL-encoded into the path and the whole destination goes in the body; with Void,
     * any reply body is dropped and only the status is kept.
     */
    @PUT("/l2s-service/rtmp/{id}")
    fun editRTMPDestination(@Path("id") id: String, @Body rtmpDestination: RTMPDestination): Observable<Response<Void>>

    /**
     * The Response wrapper lets a caller check the status first, because body() is null when the
     * request did not succeed.
     */
    @GET("/l2s-service/rtmp/{id}")
    fun getRTMPDestinationById(@Path("id") id: String): Observable<Response<RTMPDestination>>

    // facebook
    @POST("/l2s-service/facebook")
    fun addFacebookDestination(@Body facebookDestination: SocialMediaDestination, @Query("addPages") addPages: Boolean): Observable<Response<Void>>

    /**
     * This call sits under the uaa-service prefix rather than l2s-service; a non-2xx status
     * arrives as an error in the Observable.
     */
    @GET("/uaa-service/principal")
    fun getUserPrincipal(): Observable<Principal>

    // youtube
    @POST("/l2s-service/youtube")
    fun addYoutubeDestination(@Body youtubeDestination: SocialMediaDestination): Observable<Response<Void>>

    // twitch
    @GET("/l2s-service/twitch/parameters")
    fun getTwitchAuthParameters(): Observable<TwitchAuthParameters>

    /**
     * The caller gets the raw ResponseBody instead of a parsed type, so it chooses how to read the
     * body and must consume or close it to free the connection.
     */
    @POST("/l2s-service/twitch")
    fun addTwitchDestination(@Body twitchDestination: TwitchAccountRequestBody): Observable<ResponseBody>


    /**
     * Emits the server's destination type names as plain strings.
     */
    @GET("/l2s-service/social-media-accounts/types")
    fun getOutputOptions(): Observable<ArrayList<String>>

    @GET("/l2s-service/social-media-accounts")
    fun getUserOutputs(): Observable<ArrayList<Output>>

    @DELETE("/l2s-service/social-media-accounts/{id}")
    fun deleteUserOutput(@Path("id") id: String): Observable<Response<Void>>

    @PUT("/l2s-service/social-media-accounts/{id}/toggle")
    fun toggleOutputStatus(@Path("id") id: String): Observable<Response<Void>>

    // linkedin
    @GET("/l2s-service/linkedin/parameters")
    fun getLinkedInAuthParameters(@Query("addCompanyPages") addCompanyPages: Boolean): Observable<LinkedInAuthParameters>

    /**
     * Unlike the other add calls, this one returns a parsed LinkedInAddAccountResponse; the
     * Boolean goes on the query string as true or false.
     */
    @POST("/l2s-service/linkedin")
    fun addLinkedInDestination(@Body linkedInDestination: SocialMediaDestination, @Query("addCompanyPages") addCompanyPages: Boolean): Observable<LinkedInAddAccountResponse>

    // instagram
    @POST("/l2s-service/instagram")
    fun addInstagramDestination(@Body instagramDestination: SocialMediaDestination): Observable<InstagramResponse>

    /**
     * The caller's string fills one path segment and so picks which confirmation endpoint is hit;
     * the wrapper holds the InstagramResponse body on success and exposes errorBody() otherwise.
     */
    @POST("/l2s-service/instagram/{confirmationFrom}")
    fun confirmInstagramDestination(@Path("confirmationFrom") confirmationFrom: String, @Body instagramConfirmationRequest: InstagramConfirmationRequest): Observable<Response<InstagramResponse>>

    @POST("/l2s-service/local")
    fun addToLocalVideoFile(@Body item: LocalFile): Observable<Response<Void>>

    /**
     * Passing true sends forceSessionIdRefresh=true on the query string; the reply is parsed into
     * the session parameters.
     */
    @GET("/l2s-service/invite-codes")
    fun getDirectorRTCCode(@Query("forceSessionIdRefresh") forceSessionIdRefresh: Boolean): Observable<VonageSessionParams>

    @POST("/l2s-service/invite-codes/validate")
    fun validateAndGetGuestCode(@Body validate: RTCValidate): Observable<VonageSessionParams>

    /**
     * Uses PUT with the session id in the path and a DTO in the body, returning only the status.
     */
    @PUT("/l2s-service/invite-codes/disconnect/sessions/{sessionId}")
    fun disconnectFromVonage(@Path("sessionId") sessionId: String, @Body validate: DisconnectVonageDTO): Observable<Response<Void>>

    @GET("/l2s-service/invite-codes/generate")
    fun generateInvitationCode(@Query("name") invitedName: String): Observable<VonageSessionParams>

    /**
     * A null id makes Retrofit throw IllegalArgumentException while building the request, because
     * path values must not be null; the same holds for the other note calls taking String?.
     */
    @GET("/l2s-service/notes/{id}")
    fun getNoteById(@Path("id") id: String?): Observable<NoteWrapper>

    /**
     * Both query values are required non-null strings and are sent exactly as given.
     */
    @GET("/l2s-service/notes")
    fun getNotes(@Query("key") key: String, @Query("direction") orderDirection: String): Observable<ArrayList<NoteWrapper>>

    @POST("/l2s-service/notes")
    fun addNoteWrapper(@Body noteWrapper: NoteWrapper): Observable<Response<Void>>

    @PUT("/l2s-service/notes/{id}")
    fun editNoteWrapper(@Path("id") id: String?, @Body noteWrapper: NoteWrapper): Observable<Response<Void>>

    /**
     * Notes sit on two levels, NoteWrapper under /notes and single items under /notes/items, each
     * level with its own add, edit and delete calls.
     */
    @POST("/l2s-service/notes/items")
    fun addNote(@Body noteAddDTO: NoteAddDTO): Observable<Response<Void>>

    @PUT("/l2s-service/notes/items/{id}")
    fun editNote(@Path("id") id: String?, @Body note: Note): Observable<Response<Void>>

    @DELETE("/l2s-service/notes/items/{id}")
    fun deleteNoteById(@Path("id") id: String?): Observable<Response<Void>>

    @DELETE("/l2s-service/notes/{id}")
    fun deleteNoteWrapperById(@Path("id") id: String?): Observable<Response<Void>>

    @get:GET("/l2s-service/plans")
    val plans: Observable<ArrayList<Plan>>

    @get:GET("/l2s-service/plans/current")
    val currentPlan: Observable<Plan>

    @get:GET("/l2s-service/plans/usage")
    val planUsage: Observable<PlanUsage>

    /**
     * The Completable ignores any body: it completes on a 2xx status and signals an error
     * otherwise.
     */
    @POST("/l2s-service/billing/inapp/user/android")
    fun inApp(@Body json: PurchaseDto): Completable

    /**
     * Declared as a GET with Response<Void>, so whatever the server returns is discarded and only
     * the status is available.
     */
    @GET("/l2s-service/streaming/live/comments")
    fun getLiveComments(): Observable<Response<Void>>

    /**
     * Works like plans: each access yields a fresh request for the current SocialMediaView list.
     */
    @get:GET("/l2s-service/streaming/live/views")
    val liveViews: Observable<ArrayList<SocialMediaView>>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null packageName or platform
     * is simply not sent.
     */
    @GET("/l2s-service/client-app-version")
    fun getClientAppVersion(@Query("packageName") packageName: String?, @Query("platform") platform: String?): Observable<ClientAppVersion>
}

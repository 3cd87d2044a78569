/*
 * Declares the REST surface the app calls as one Retrofit interface, whose implementation
 * ApiClient.create generates at runtime. Each suspend method maps to one relative path, which is
 * resolved against that client's base URL. Every call passes through the client's interceptor, so
 * the bearer token and build header are added there rather than in each method. Ids are Long
 * values placed into the {id}, {uid}, {fid} and {mid} path segments, and Gson converts the JSON
 * bodies and replies to and from the model types. The methods return model types directly rather
 * than Response wrappers, so a non-2xx reply is thrown as an exception from the suspend call, and
 * callers must catch it.
 */
package com.calbeto.vistaro.data.api

import com.calbeto.vistaro.data.model.AddPromoterRequest
import com.calbeto.vistaro.data.model.AlertPrefs
import com.calbeto.vistaro.data.model.AlertPrefsUpdate
import com.calbeto.vistaro.data.model.AuthResponse
import com.calbeto.vistaro.data.model.BlockResult
import com.calbeto.vistaro.data.model.BlockedList
import com.calbeto.vistaro.data.model.BusinessEnvelope
import com.calbeto.vistaro.data.model.BusinessRequest
import com.calbeto.vistaro.data.model.ChangeEmailRequest
import com.calbeto.vistaro.data.model.ChangePasswordRequest
import com.calbeto.vistaro.data.model.ChatEnvelope
import com.calbeto.vistaro.data.model.ChatPage
import com.calbeto.vistaro.data.model.ChatSend
import com.calbeto.vistaro.data.model.CommunityEnvelope
import com.calbeto.vistaro.data.model.CommunityPage
import com.calbeto.vistaro.data.model.CommunityPromoters
import com.calbeto.vistaro.data.model.CommunityUpdate
import com.calbeto.vistaro.data.model.Config
import com.calbeto.vistaro.data.model.ContestCreateRequest
import com.calbeto.vistaro.data.model.ContestEnvelope
import com.calbeto.vistaro.data.model.ContestPage
import com.calbeto.vistaro.data.model.CreatePostResponse
import com.calbeto.vistaro.data.model.DeleteAccountRequest
import com.calbeto.vistaro.data.model.DeletePostResponse
import com.calbeto.vistaro.data.model.FeedPage
import com.calbeto.vistaro.data.model.FollowResult
import com.calbeto.vistaro.data.model.FollowerPage
import com.calbeto.vistaro.data.model.ForgotRequest
import com.calbeto.vistaro.data.model.ForgotResponse
import com.calbeto.vistaro.data.model.FrameEnvelope
import com.calbeto.vistaro.data.model.FrameList
import com.calbeto.vistaro.data.model.FrameRequest
import com.calbeto.vistaro.data.model.HistoryPage
import com.calbeto.vistaro.data.model.JoinRequest
import com.calbeto.vistaro.data.model.LeaderboardPage
import com.calbeto.vistaro.data.model.LoginRequest
import com.calbeto.vistaro.data.model.MarkReadResponse
import com.calbeto.vistaro.data.model.Me
import com.calbeto.vistaro.data.model.MemberActionRequest
import com.calbeto.vistaro.data.model.MemberPage
import com.calbeto.vistaro.data.model.MuteRequest
import com.calbeto.vistaro.data.model.MuteResult
import com.calbeto.vistaro.data.model.MyStars
import com.calbeto.vistaro.data.model.NotificationPage
import com.calbeto.vistaro.data.model.NotificationPoll
import com.calbeto.vistaro.data.model.OfferEnvelope
import com.calbeto.vistaro.data.model.OfferPage
import com.calbeto.vistaro.data.model.OfferUpdateRequest
import com.calbeto.vistaro.data.model.OkResponse
import com.calbeto.vistaro.data.model.ParticipateRequest
import com.calbeto.vistaro.data.model.PostEnvelope
import com.calbeto.vistaro.data.model.ProfileUpdate
import com.calbeto.vistaro.data.model.PromoterApply
import com.calbeto.vistaro.data.model.PromoterState
import com.calbeto.vistaro.data.model.PromotionEnvelope
import com.calbeto.vistaro.data.model.PromotionPage
import com.calbeto.vistaro.data.model.PromotionRequest
import com.calbeto.vistaro.data.model.RegisterRequest
import com.calbeto.vistaro.data.model.ReportRequest
import com.calbeto.vistaro.data.model.SearchResult
import com.calbeto.vistaro.data.model.ShareContestRequest
import com.calbeto.vistaro.data.model.ShareResponse
import com.calbeto.vistaro.data.model.Slots
import com.calbeto.vistaro.data.model.StarResult
import com.calbeto.vistaro.data.model.StoreList
import com.calbeto.vistaro.data.model.TextPostRequest
import com.calbeto.vistaro.data.model.UserEnvelope

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** Handles every Vistaro REST endpoint. All return the typed models from [com.calbeto.vistaro.data.model]. */
interface VistaroApi {

    // ---- Auth (public) ----
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): AuthResponse
    /**
     * Returns the same AuthResponse type as login, so one piece of handling code can serve both a
     * registration and a sign-in.
     */
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): AuthResponse
    /** Requests a password reset for the account. */
    @POST("auth/forgot") suspend fun forgotPassword(@Body body: ForgotRequest): ForgotResponse
    /**
     * Sends no body and names no user. The interceptor reads the token at call time, so this must
     * run before the stored token is cleared; if it runs after, the request goes out without any
     * token headers.
     */
    @POST("auth/logout") suspend fun logout(): OkResponse

    // ---- Config / social ----
    @GET("config") suspend fun config(): Config
    /**
     * q is always sent, even when empty; a null type is left out, meaning no filter.
     */
    @GET("search") suspend fun search(@Query("q") query: String, @Query("type") type: String?): SearchResult

    // ---- Feed & posts ----
    /** Optional [tag] narrows the feed; null leaves the parameter out of the request. */
    @GET("feed") suspend fun feed(
        @Query("tab") tab: String,
        @Query("page") page: Int,
        @Query("tag") tag: String? = null,
    ): FeedPage
    /**
     * Either store_id or store_other is sent; a null part (no community, no frame) is left out.
     */
    @Multipart
    @POST("posts") suspend fun createPost(
        @Part photo: MultipartBody.Part,
        @Part("store_id") storeId: RequestBody?,
        @Part("store_other") storeOther: RequestBody?,
        @Part("invoice_no") invoiceNo: RequestBody,
        @Part("purchase_date") purchaseDate: RequestBody,
        @Part("caption") caption: RequestBody,
        @Part("community_id") communityId: RequestBody?,
        @Part("frame_id") frameId: RequestBody?,
    ): CreatePostResponse
    /**
     * Text-only counterpart of createPost. It sends a JSON body instead of multipart and no photo
     * part, yet the reply has the same CreatePostResponse shape.
     */
    @POST("posts/text") suspend fun createTextPost(@Body body: TextPostRequest): CreatePostResponse
    /**
     * Retrofit fills {id} from the Long: for example, post(42) requests posts/42 relative to the
     * base URL.
     */
    @GET("posts/{id}") suspend fun post(@Path("id") id: Long): PostEnvelope
    /**
     * Uses the same path as post but with DELETE; the HTTP method alone selects the action.
     */
    @DELETE("posts/{id}") suspend fun deletePost(@Path("id") id: Long): DeletePostResponse
    /**
     * Returns FeedPage like feed and communityFeed, so one list renderer can consume all three
     * kinds of page.
     */
    @GET("users/{id}/posts") suspend fun userPosts(@Path("id") id: Long, @Query("page") page: Int): FeedPage
    @GET("users/{id}") suspend fun user(@Path("id") id: Long): UserEnvelope

    // ---- Stars ----
    @POST("posts/{id}/star") suspend fun giveStar(@Path("id") id: Long): StarResult
    /**
     * Mirrors giveStar with DELETE on the same path. Both return StarResult, so a star toggle can
     * handle either reply with one type.
     */
    @DELETE("posts/{id}/star") suspend fun removeStar(@Path("id") id: Long): StarResult
    /**
     * The me/ endpoints take no user id and depend on the token headers added by the interceptor
     * to identify the account.
     */
    @GET("me/stars") suspend fun myStars(): MyStars
    /**
     * Both parameters are non-null, so unlike the type in search, this type is always sent and
     * cannot be left out.
     */
    @GET("me/stars/history") suspend fun starHistory(
        @Query("type") type: String,
        @Query("page") page: Int,
    ): HistoryPage
    @GET("me/post-slots") suspend fun postSlots(): Slots

    // ---- Follow ----
    @POST("users/{id}/follow") suspend fun follow(@Path("id") id: Long): FollowResult
    /**
     * Mirrors follow with DELETE on the same path, and both return FollowResult.
     */
    @DELETE("users/{id}/follow") suspend fun unfollow(@Path("id") id: Long): FollowResult
    @GET("users/{id}/followers") suspend fun userFollowers(
        @Path("id") id: Long,
        @Query("page") page: Int,
    ): FollowerPage

    // ---- Contests ----
    @GET("contests") suspend fun contests(
        @Query("tab") tab: String,
        @Query("community_id") communityId: Long,
        @Query("page") page: Int,
    ): ContestPage
    @GET("contests/{id}") suspend fun contest(@Path("id") id: Long): ContestEnvelope
    /**
     * Posts a JSON ParticipateRequest and returns the contest envelope rather than a bare
     * acknowledgement.
     */
    @POST("contests/{id}/participate") suspend fun participate(
        @Path("id") id: Long,
        @Body body: ParticipateRequest,
    ): ContestEnvelope
    @GET("contests/{id}/leaderboard") suspend fun leaderboard(
        @Path("id") id: Long,
        @Query("page") page: Int,
    ): LeaderboardPage
    /**
     * Carries its target in a JSON ShareContestRequest body, whereas unshareContest below passes
     * community_id as a query parameter.
     */
    @POST("contests/{id}/share") suspend fun shareContest(
        @Path("id") id: Long,
        @Body body: ShareContestRequest,
    ): ContestEnvelope
    /**
     * This DELETE has no body, so the community to unshare from travels as a required query
     * parameter.
     */
    @DELETE("contests/{id}/share") suspend fun unshareContest(
        @Path("id") id: Long,
        @Query("community_id") communityId: Long,
    ): OkResponse
    /**
     * Cancels through POST on a sub-path rather than DELETE on the contest itself, and returns
     * only OkResponse, not a ContestEnvelope.
     */
    @POST("contests/{id}/cancel") suspend fun cancelContest(@Path("id") id: Long): OkResponse
    /**
     * The Kotlin parameter is named communityId, but it fills the {id} segment, so the contest is
     * created under that community's path.
     */
    @POST("communities/{id}/contests") suspend fun createCommunityContest(
        @Path("id") communityId: Long,
        @Body body: ContestCreateRequest,
    ): ContestEnvelope
    // ---- Promotions ----
    @GET("promotions/{id}") suspend fun promotion(@Path("id") id: Long): PromotionEnvelope
    @POST("promotions") suspend fun createPromotion(@Body body: PromotionRequest): PromotionEnvelope
    /**
     * Ending a promotion is a DELETE on the promotion's own path and returns only OkResponse.
     */
    @DELETE("promotions/{id}") suspend fun endPromotion(@Path("id") id: Long): OkResponse
    // ---- Promoter role ----
    @GET("promoter") suspend fun promoter(): PromoterState
    /**
     * Returns the same PromoterState type as promoter(), so the reply can replace a state fetched
     * earlier.
     */
    @POST("promoter/apply") suspend fun applyPromoter(@Body body: PromoterApply): PromoterState
    @GET("promoter/promotions") suspend fun myPromotions(@Query("page") page: Int): PromotionPage
    @GET("me/alerts") suspend fun alertPrefs(): AlertPrefs
    /**
     * Shares the me/alerts path with alertPrefs. The PUT sends an AlertPrefsUpdate body and
     * returns AlertPrefs, just as the GET does.
     */
    @PUT("me/alerts") suspend fun updateAlertPrefs(@Body body: AlertPrefsUpdate): AlertPrefs
    // ---- Frames ----
    @GET("frames") suspend fun frames(
        @Query("community_id") communityId: Long,
        @Query("kind") kind: String?,
    ): FrameList
    @POST("communities/{id}/frames") suspend fun createFrame(
        @Path("id") id: Long,
        @Body body: FrameRequest,
    ): FrameEnvelope
    /**
     * Both ids are path segments, id for the community and fid for the frame: for example,
     * deleteFrame(7, 3) calls communities/7/frames/3.
     */
    @DELETE("communities/{id}/frames/{fid}") suspend fun deleteFrame(
        @Path("id") id: Long,
        @Path("fid") frameId: Long,
    ): OkResponse
    // ---- Offers ----
    @GET("offers") suspend fun offers(
        @Query("tab") tab: String,
        @Query("community_id") communityId: Long,
        @Query("page") page: Int,
    ): OfferPage
    @GET("offers/{id}") suspend fun offer(@Path("id") id: Long): OfferEnvelope
    /**
     * The image is optional, and a null start_date means the offer starts today.
     */
    @Multipart
    @POST("communities/{id}/offers") suspend fun createOffer(
        @Path("id") communityId: Long,
        @Part("title") title: RequestBody,
        @Part("description") description: RequestBody,
        @Part("price") price: RequestBody,
        @Part("old_price") oldPrice: RequestBody,
        @Part("price_note") priceNote: RequestBody,
        @Part("claim") claim: RequestBody,
        @Part("link_url") linkUrl: RequestBody,
        @Part("days") days: RequestBody,
        @Part("start_date") startDate: RequestBody?,
        @Part("notify") notify: RequestBody,
        @Part image: MultipartBody.Part?,
    ): OfferEnvelope
    @Multipart
    @POST("offers/{id}/image") suspend fun offerImage(
        @Path("id") id: Long,
        @Part image: MultipartBody.Part,
    ): OfferEnvelope
    /**
     * Removes only the image and returns the offer envelope. By contrast, removeOffer below
     * deletes the whole offer and returns OkResponse.
     */
    @DELETE("offers/{id}/image") suspend fun removeOfferImage(@Path("id") id: Long): OfferEnvelope
    /**
     * Edits offer fields through a JSON body, while creation uses multipart; image changes go
     * through offerImage and removeOfferImage instead.
     */
    @PUT("offers/{id}") suspend fun updateOffer(
        @Path("id") id: Long,
        @Body body: OfferUpdateRequest,
    ): OfferEnvelope
    @DELETE("offers/{id}") suspend fun removeOffer(@Path("id") id: Long): OkResponse
    // ---- Communities ----
    @GET("communities") suspend fun communities(
        @Query("tab") tab: String,
        @Query("q") query: String,
        @Query("page") page: Int,
    ): CommunityPage
    @GET("communities/{id}") suspend fun community(@Path("id") id: Long): CommunityEnvelope
    /**
     * The logo and every business_* part are nullable, and Retrofit leaves a null part out of the
     * multipart body. A community created without business details therefore sends only its six
     * required text parts.
     */
    @Multipart
    @POST("communities") suspend fun createCommunity(
        @Part("name") name: RequestBody,
        @Part("owner_type") ownerType: RequestBody,
        @Part("description") description: RequestBody,
        @Part("category") category: RequestBody,
        @Part("join_mode") joinMode: RequestBody,
        @Part("post_visibility") postVisibility: RequestBody,
        @Part logo: MultipartBody.Part?,
        @Part("business_name") businessName: RequestBody?,
        @Part("business_contact_name") businessContact: RequestBody?,
        @Part("business_phone") businessPhone: RequestBody?,
        @Part("business_address") businessAddress: RequestBody?,
        @Part("business_city") businessCity: RequestBody?,
        @Part("business_gstin") businessGstin: RequestBody?,
        @Part("business_website") businessWebsite: RequestBody?,
    ): CommunityEnvelope
    /**
     * Sends updates as JSON through CommunityUpdate; the logo is changed separately through
     * communityLogo, because a file needs multipart.
     */
    @PUT("communities/{id}") suspend fun updateCommunity(
        @Path("id") id: Long,
        @Body body: CommunityUpdate,
    ): CommunityEnvelope
    @Multipart
    @POST("communities/{id}/logo") suspend fun communityLogo(
        @Path("id") id: Long,
        @Part logo: MultipartBody.Part,
    ): CommunityEnvelope
    @GET("communities/{id}/feed") suspend fun communityFeed(
        @Path("id") id: Long,
        @Query("page") page: Int,
    ): FeedPage
    /**
     * Joining sends a JoinRequest body, while leaving is a DELETE on the same path with no body.
     * Both return the community envelope.
     */
    @POST("communities/{id}/join") suspend fun joinCommunity(
        @Path("id") id: Long,
        @Body body: JoinRequest,
    ): CommunityEnvelope
    @DELETE("communities/{id}/join") suspend fun leaveCommunity(@Path("id") id: Long): CommunityEnvelope
    @POST("communities/{id}/mute") suspend fun muteCommunity(
        @Path("id") id: Long,
        @Body body: MuteRequest,
    ): MuteResult
    /**
     * status is non-null, so the caller must always choose which member list to fetch; no form of
     * the call leaves it out.
     */
    @GET("communities/{id}/members") suspend fun members(
        @Path("id") id: Long,
        @Query("status") status: String,
        @Query("page") page: Int,
    ): MemberPage
    /**
     * Acts on one member, identified by uid inside community id; the JSON MemberActionRequest body
     * describes the action itself.
     */
    @POST("communities/{id}/members/{uid}") suspend fun memberAction(
        @Path("id") id: Long,
        @Path("uid") userId: Long,
        @Body body: MemberActionRequest,
    ): OkResponse
    @GET("communities/{id}/promoters") suspend fun communityPromoters(@Path("id") id: Long): CommunityPromoters
    @POST("communities/{id}/promoters") suspend fun addCommunityPromoter(
        @Path("id") id: Long,
        @Body body: AddPromoterRequest,
    ): OkResponse
    /**
     * Removal takes the user id as a path segment, whereas addCommunityPromoter names the user
     * inside a JSON body.
     */
    @DELETE("communities/{id}/promoters/{uid}") suspend fun removeCommunityPromoter(
        @Path("id") id: Long,
        @Path("uid") userId: Long,
    ): OkResponse
    // ---- Store directory ----
    @GET("stores") suspend fun stores(
        @Query("q") query: String,
    ): StoreList
    // ---- Share ----
    @POST("posts/{id}/share") suspend fun sharePost(@Path("id") id: Long): ShareResponse
    // ---- Messenger ----
    @GET("communities/{id}/chat") suspend fun chat(
        @Path("id") id: Long,
        @Query("after_id") afterId: Long,
    ): ChatPage
    /**
     * Posts a ChatSend JSON body to the same path that chat reads with GET, and the reply is a
     * ChatEnvelope.
     */
    @POST("communities/{id}/chat") suspend fun sendChat(
        @Path("id") id: Long,
        @Body body: ChatSend,
    ): ChatEnvelope
    /**
     * id is the community and mid the message: for example, deleteChat(7, 55) calls
     * communities/7/chat/55.
     */
    @DELETE("communities/{id}/chat/{mid}") suspend fun deleteChat(
        @Path("id") id: Long,
        @Path("mid") messageId: Long,
    ): OkResponse
    // ---- Notifications ----
    @GET("notifications") suspend fun notifications(@Query("page") page: Int): NotificationPage
    @POST("notifications/read") suspend fun markNotificationsRead(): MarkReadResponse
    /**
     * Takes a required Long after instead of a page number and returns NotificationPoll, unlike
     * notifications, which pages by page number.
     */
    @GET("notifications/poll") suspend fun pollNotifications(@Query("after") after: Long): NotificationPoll
    // ---- Account / social safety ----
    @GET("me/blocks") suspend fun blocks(): BlockedList
    @POST("users/{id}/block") suspend fun blockUser(@Path("id") id: Long): BlockResult
    /**
     * Mirrors blockUser with DELETE on the same path, and both return BlockResult.
     */
    @DELETE("users/{id}/block") suspend fun unblockUser(@Path("id") id: Long): BlockResult
    @POST("reports") suspend fun report(@Body body: ReportRequest): OkResponse
    /**
     * Account deletion is a POST that carries a DeleteAccountRequest body, not a DELETE on me.
     */
    @POST("me/delete") suspend fun deleteAccount(@Body body: DeleteAccountRequest): OkResponse
    /**
     * Returns the updated Me, unlike changePassword below, which returns only OkResponse.
     */
    @POST("me/email") suspend fun changeEmail(@Body body: ChangeEmailRequest): Me
    @POST("me/password") suspend fun changePassword(@Body body: ChangePasswordRequest): OkResponse

    @GET("me") suspend fun me(): Me
    /**
     * Shares the me path with the GET. It sends a ProfileUpdate JSON body and returns the
     * resulting Me.
     */
    @PUT("me") suspend fun updateMe(@Body body: ProfileUpdate): Me
    /**
     * Avatar upload is multipart, with the photo Part carrying its own form-data name. Like
     * removeAvatar below, it replies with the updated Me.
     */
    @Multipart
    @POST("me/photo") suspend fun uploadAvatar(@Part photo: MultipartBody.Part): Me
    @DELETE("me/photo") suspend fun removeAvatar(): Me

    // ---- Business ----
    @GET("business") suspend fun business(): BusinessEnvelope
    /**
     * Posts to the same business path that business() reads, and returns the same BusinessEnvelope
     * type.
     */
    @POST("business") suspend fun saveBusiness(@Body body: BusinessRequest): BusinessEnvelope

}

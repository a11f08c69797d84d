/*
 * Declares the app's server API as a Retrofit interface: each method names a relative path from
 * APIConstants and returns a Call, and no request is sent until the caller executes or enqueues
 * that Call. Most methods are form-encoded POSTs whose parameters become named fields, often an
 * "sid" identifier plus a "language" code. Three are multipart POSTs that carry text parts and
 * image files. The Gson converter set up in Api turns each JSON reply into the matching model
 * type.
 */
package com.jalralia.agridoctor.utils

import com.jalralia.agridoctor.models.AgroChemicalArticleModel
import com.jalralia.agridoctor.models.AgroChemicalListModel
import com.jalralia.agridoctor.models.ContactUsModel
import com.jalralia.agridoctor.models.DashboardArticleModel
import com.jalralia.agridoctor.models.DashboardCountModel
import com.jalralia.agridoctor.models.DashboardModel
import com.jalralia.agridoctor.models.DiseasesArticleModel
import com.jalralia.agridoctor.models.DiseasesListModel
import com.jalralia.agridoctor.models.EquipArticleModel
import com.jalralia.agridoctor.models.EquipListModel
import com.jalralia.agridoctor.models.FaqModel
import com.jalralia.agridoctor.models.FullImagesModel
import com.jalralia.agridoctor.models.GrowthArticleModel
import com.jalralia.agridoctor.models.GrowthListModel
import com.jalralia.agridoctor.models.HashTagArticleModel
import com.jalralia.agridoctor.models.LoginModel
import com.jalralia.agridoctor.models.MyProfileModel
import com.jalralia.agridoctor.models.MyQuestionModel
import com.jalralia.agridoctor.models.PestsComArticleModel
import com.jalralia.agridoctor.models.PestsListModel
import com.jalralia.agridoctor.models.RegisterModel
import com.jalralia.agridoctor.models.ResendOtpModel
import com.jalralia.agridoctor.models.SelectOptionsModel
import com.jalralia.agridoctor.models.SendLanguageModel
import com.jalralia.agridoctor.models.SingleQuestionModel
import com.jalralia.agridoctor.models.SubDiseasesListModel
import com.jalralia.agridoctor.models.SubGrowthListModel
import com.jalralia.agridoctor.models.SubPestsComListModel
import com.jalralia.agridoctor.models.TermsModel
import com.jalralia.agridoctor.models.UpdateProfileModel
import com.jalralia.agridoctor.models.UploadPhotoModel
import com.jalralia.agridoctor.models.UploadQuestionModel
import com.jalralia.agridoctor.models.VerifyOtpModel
import com.jalralia.agridoctor.models.VersionCodeModel

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface APIInterface {
    //Send Language Details
    @FormUrlEncoded
    @POST(APIConstants.SEND_LANGUAGE_URL)
    fun sendLanguage(
        @Field("uid") userId: String,
        @Field("language") language: String
    ): Call<SendLanguageModel>

    //Login
    @FormUrlEncoded
    @POST(APIConstants.LOGIN_URL)
    fun login(
        @Field("phone") phone: String,
        @Field("language") language: String
    ): Call<LoginModel>

    //Registration
    @FormUrlEncoded
    @POST(APIConstants.REGISTER_URL)
    fun registration(
        @Field("username") userName: String,
        @Field("phone") phone: String,
        @Field("password") password: String,
        @Field("state") state: String,
        @Field("district") district: String,
        @Field("mandal") mandal: String,
        @Field("occupation") occupation: String
    ): Call<RegisterModel>

    //VerifyOtp
    @FormUrlEncoded
    @POST(APIConstants.VERIFY_OTP_URL)
    fun verifyOtp(
        @Field("phone") phone: String,
        @Field("otp") otp: String,
        @Field("language") language: String
    ): Call<VerifyOtpModel>

    //ResendOtp
    @FormUrlEncoded
    @POST(APIConstants.RESEND_OTP_URL)
    fun resendOtp(
        @Field("phone") phone: String,
        @Field("language") language: String
    ): Call<ResendOtpModel>

    //SelectOptions
    @FormUrlEncoded
    @POST(APIConstants.SELECT_OPTIONS_URL)
    fun selectOptions(
        @Field("table_name") tableName: String,
        @Field("sid") sId: String
    ): Call<SelectOptionsModel>

    //SelectCrops
    @FormUrlEncoded
    @POST(APIConstants.SELECT_OPTIONS_URL)
    fun selectCrops(
        @Field("table_name") tableName: String,
        @Field("sid") sId: String,
        @Field("language") language: String
    ): Call<SelectOptionsModel>

    //Dashboard
    @FormUrlEncoded
    @POST(APIConstants.DASHBOARD_URL)
    fun getDashboard(
        @Field("category") category: String,
        @Field("sub_category") subCategory: String,
        @Field("language") language: String,
        @Field("uid") strUserId: String,
        @Field("page_id") strPageId: String
    ): Call<DashboardModel>

    //DashBoardCount
    @FormUrlEncoded
    @POST(APIConstants.DASHBOARD_COUNT_URL)
    fun getDashboardCount(
        @Field("qid") questionId: String,
        @Field("uid") userId: String,
        @Field("count_name") countName: String,
        @Field("language") strLanguage: String
    ): Call<DashboardCountModel>


    //AgroChemicalList
    @FormUrlEncoded
    @POST(APIConstants.AGRO_CHEMICAL_LIST_URL)
    fun getAgroChemicalList(
        @Field("sid") agroChemicalId: String,
        @Field("language") language: String
    ): Call<AgroChemicalListModel>


    //AgroChemicalArticle
    @FormUrlEncoded
    @POST(APIConstants.AGRO_CHEMICAL_ARTICLE_URL)
    fun getAgroChemicalArticle(
        @Field("sid") agroChemicalId: String,
        @Field("language") language: String
    ): Call<AgroChemicalArticleModel>

    //PestsComArticle
    @FormUrlEncoded
    @POST(APIConstants.PESTS_COM_ARTICLE_URL)
    fun getComPestsArticle(
        @Field("sid") pestsId: String,
        @Field("language") language: String
    ): Call<PestsComArticleModel>

    //PestsComList
    @FormUrlEncoded
    @POST(APIConstants.SUB_PESTS_LIST_URL)
    fun getSubPestsList(
        @Field("sid") pestsId: String,
        @Field("language") language: String
    ): Call<SubPestsComListModel>

    //Pests List
    @FormUrlEncoded
    @POST(APIConstants.PESTS_LIST_URL)
    fun pestsList(
        @Field("sid") pestsId: String,
        @Field("language") language: String
    ): Call<PestsListModel>

    //My Question
    @Multipart
    @POST(APIConstants.UPLOAD_QUESTION_URL)
    fun myQuestion(
        @Part("user_id") requestBodyUserId: RequestBody,
        @Part("category") requestBodyCategory: RequestBody,
        @Part("sub_category") requestBodySubCategory: RequestBody,
        @Part("question") requestBodyQuestion: RequestBody,
        @Part("language") requestBodyLanguage: RequestBody,
        @Part arrayFilesImages: Array<MultipartBody.Part>
    ): Call<UploadQuestionModel>

    //MyQuestion
    @FormUrlEncoded
    @POST(APIConstants.MY_QUESTIONS_URL)
    fun getMyQuestions(
        @Field("uid") userId: String,
        @Field("language") language: String
    ): Call<MyQuestionModel>


    //GrowthList
    @FormUrlEncoded
    @POST(APIConstants.GROWTH_LIST_URL)
    fun growthList(
        @Field("sid") growthId: String,
        @Field("language") language: String
    ): Call<GrowthListModel>

    //SubGrowthList
    @FormUrlEncoded
    @POST(APIConstants.SUB_GROWTH_LIST_URL)
    fun getSubGrowthList(
        @Field("sid") growthId: String,
        @Field("language") language: String
    ): Call<SubGrowthListModel>

    //GrowthArticle
    @FormUrlEncoded
    @POST(APIConstants.GROWTH_ARTICLE_URL)
    fun getGrowthArticle(
        @Field("sid") growthId: String,
        @Field("language") language: String
    ): Call<GrowthArticleModel>

    //Diseases List
    @FormUrlEncoded
    @POST(APIConstants.DISEASES_LIST_URL)
    fun diseasesList(
        @Field("sid") diseasesId: String,
        @Field("language") language: String
    ): Call<DiseasesListModel>

    //Sub Diseases List
    @FormUrlEncoded
    @POST(APIConstants.SUB_DISEASES_LIST_URL)
    fun getSubDiseasesList(
        @Field("sid") diseasesId: String,
        @Field("language") language: String
    ): Call<SubDiseasesListModel>

    //Diseases Article
    @FormUrlEncoded
    @POST(APIConstants.DISEASES_ARTICLE_URL)
    fun getDiseasesArticle(
        @Field("sid") diseasesId: String,
        @Field("language") language: String
    ): Call<DiseasesArticleModel>

    //Equip List
    @FormUrlEncoded
    @POST(APIConstants.EQUIP_LIST_URL)
    fun getEquipList(
        @Field("sid") equipId: String,
        @Field("language") language: String
    ): Call<EquipListModel>

    //Equip Article
    @FormUrlEncoded
    @POST(APIConstants.EQUIP_ARTICLE_URL)
    fun getEquipArticle(
        @Field("sid") strEquipId: String,
        @Field("language") language: String
    ): Call<EquipArticleModel>

    //Hash Tag Article
    @FormUrlEncoded
    @POST(APIConstants.Hash_TAG_ARTICLE_URL)
    fun getHashTagArticle(
        @Field("hashtag") hashTagArticleId: String,
        @Field("language") language: String
    ): Call<HashTagArticleModel>

    //DashBoard Article
    @FormUrlEncoded
    @POST(APIConstants.DASHBOARD_ARTICLE_URL)
    fun getDashboardArticle(
        @Field("ans") answer: String,
        @Field("language") language: String
    ): Call<DashboardArticleModel>

    //Full Images
    @FormUrlEncoded
    @POST(APIConstants.FULL_IMAGES_URL)
    fun getFullImages(
        @Field("sid") questionId: String
    ): Call<FullImagesModel>

    //Contact Us
    @FormUrlEncoded
    @POST(APIConstants.CONTACT_US_URL)
    fun contactUs(
        @Field("uid") userId: String,
        @Field("language") language: String,
        @Field("name") name: String,
        @Field("phone") phone: String,
        @Field("email") email: String,
        @Field("message") message: String
    ): Call<ContactUsModel>

    //Terms And Conditions
    @FormUrlEncoded
    @POST(APIConstants.TERMS_AND_CONDITIONS_URL)
    fun termsAndConditions(
        @Field("table") table: String
    ): Call<TermsModel>

    //FAQ
    @FormUrlEncoded
    @POST(APIConstants.FAQ_URL)
    fun faq(
        @Field("table") tableName: String
    ): Call<FaqModel>

    //MyProfile
    @FormUrlEncoded
    @POST(APIConstants.MY_PROFILE_URL)
    fun getProfileDetails(
        @Field("user_id") userId: String
    ): Call<MyProfileModel>

    //UpdateProfile
    @Multipart
    @POST(APIConstants.UPDATE_PROFILE_URL)
    fun updateProfile(
        @Part("user_id") requestBodyUserId: RequestBody,
        @Part fileProfileImage: MultipartBody.Part?,
        @Part("username") requestBodyUserName: RequestBody,
        @Part("state") requestBodyState: RequestBody,
        @Part("district") requestBodyDistrict: RequestBody,
        @Part("mandal") requestBodyMandal: RequestBody,
        @Part("occupation") requestBodyOccupation: RequestBody
    ): Call<UpdateProfileModel>

    //Upload Photo
    @Multipart
    @POST(APIConstants.UPLOAD_IMAGE_URL)
    fun uploadPhoto(
        @Part("user_id") rBUserId: RequestBody,
        @Part fileProfileImage: MultipartBody.Part?
    ): Call<UploadPhotoModel>

    //SingleQuestion
    @FormUrlEncoded
    @POST(APIConstants.SINGLE_QUESTION_URL)
    fun getSingleQuestion(
        @Field("id") strId: String,
        @Field("language") strLanguage: String
    ): Call<SingleQuestionModel>

    //Version Code
    @FormUrlEncoded
    @POST(APIConstants.VERSION_CODE_URL)
    fun getVersionCode(
        @Field("id") strId: String
    ): Call<VersionCodeModel>
}

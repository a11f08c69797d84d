/*
 * Holds the server root and the relative endpoint paths that the @POST annotations in APIInterface
 * use, plus a store listing link. Every path is a compile-time constant, which annotation
 * arguments require, and Retrofit resolves each one against the base URL.
 */
package com.jalralia.agridoctor.utils

class APIConstants {
    companion object {
        /**
         * Ends with a slash, as Retrofit's baseUrl requires; because the endpoint paths have no
         * leading slash, a path such as "login" is appended after the existing path segments
         * instead of replacing them.
         */
        const val BASE_URL: String = "https://api.example/api/home/"
        const val PLAYSTORE_URL: String = "https://play.google.com/store/apps/details?id=com.jalralia.agridoctor"

        const val SEND_LANGUAGE_URL: String = "language_change"
        const val LOGIN_URL: String = "login"
        const val REGISTER_URL: String = "registration"
        const val VERIFY_OTP_URL: String = "verifyotp"
        const val RESEND_OTP_URL: String = "resend"
        /**
         * Shared by two APIInterface methods, selectOptions and selectCrops, which differ only in
         * whether a language field is sent.
         */
        const val SELECT_OPTIONS_URL: String = "dynamictable"
        const val DASHBOARD_URL: String = "dashboard"
        const val DASHBOARD_COUNT_URL: String = "count"
        const val AGRO_CHEMICAL_LIST_URL: String = "agrochemicalarticleslist"
        const val AGRO_CHEMICAL_ARTICLE_URL: String = "agrochemicalsinglearticle"
        const val PESTS_COM_ARTICLE_URL: String = "sublistarticle"
        const val SUB_PESTS_LIST_URL: String = "sublistinsect"
        const val PESTS_LIST_URL: String = "sublist"

        const val MY_QUESTIONS_URL: String = "myquestions"
        const val MY_PROFILE_URL: String = "profileview"
        const val UPDATE_PROFILE_URL: String="profileedit"
        const val FAQ_URL: String="faq"
        const val TERMS_AND_CONDITIONS_URL: String="terms"
        const val CONTACT_US_URL: String="contact_enquiry"
        const val UPLOAD_QUESTION_URL: String = "askquestion"
        const val GROWTH_ARTICLE_URL: String = "sublistgrowthsinglearticle"
        const val SUB_GROWTH_LIST_URL: String = "sublistgrowtharticle"
        const val GROWTH_LIST_URL: String = "sublistgrowth"

        const val DISEASES_LIST_URL: String = "sublistdise"
        const val SUB_DISEASES_LIST_URL: String = "sublistdisease"
        const val DISEASES_ARTICLE_URL: String = "sublistdiseasearticle"

        const val EQUIP_LIST_URL: String = "equipsublist"
        const val EQUIP_ARTICLE_URL: String = "sublistequiparticle"

        const val Hash_TAG_ARTICLE_URL: String = "relatedsinglearticle"
        const val DASHBOARD_ARTICLE_URL: String = "answerview"
        const val FULL_IMAGES_URL: String = "images"
        const val SINGLE_QUESTION_URL: String = "singlequestion"
        const val VERSION_CODE_URL: String = "versioncode"
        /**
         * This path, UPLOAD_QUESTION_URL and UPDATE_PROFILE_URL are the multipart endpoints; every
         * other path here takes form-encoded fields.
         */
        const val UPLOAD_IMAGE_URL: String = "photo"
    }
}

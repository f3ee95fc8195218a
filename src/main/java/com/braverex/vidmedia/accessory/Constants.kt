/*
 * Gathers the string keys shared between screens, the domain fragments for each supported platform
 * and the folder paths for each platform's files. Keys are compile-time constants. The path
 * functions are evaluated on each call from the external storage root, so they follow whatever
 * Environment reports at that moment. Every saved path sits under one shared Download folder with
 * a per-platform subfolder. The two recent-status paths point instead into the messaging apps' own
 * hidden status folders.
 */
package com.braverex.vidmedia.accessory

import android.os.Environment

/**
 * Only a companion object is declared, so every member is reached as Constants.NAME without
 * creating an instance.
 */
class Constants {
    companion object{
        const val STATUS_TYPE = "status_type"
        const val USERID = "user_id"
        const val USER_KEY = "user_key"
        const val PATH = "path"
        const val POSITION = "position"
        const val CSRF = "csrf"
        const val SESSION_ID = "session_id"
        const val PREFERENCE = "InstaSaver"
        const val IS_INSTA_LOGIN = "isInstaLoggedIn"
        const val IS_FB_LOGIN = "isFbLogin"

        const val FILE_LIST = "file_list"

        //Facebook Constant

        const val FB_COOKIES = "fbCookies"
        const val FB_KEY = "fbKey"
        const val COOKIES = "Cookies"


        const val NAME_NODE = "name"

        const val PRIVACY_POLICY_URL = "https://policy.example/privacy.html"

        /**
         * Each saved-path function joins the storage root, the shared download folder and a
         * platform name, e.g. a root of /storage/emulated/0 yields
         * /storage/emulated/0/Download/Vid Media/Chingari, space included.
         */
        fun chingariSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Chingari"
        }

        fun joshSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Josh"
        }

        fun roposoSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Roposo"
        }

        //Facebook all uri
        const val FACEBOOK_REEL_DOMAIN = "facebook.com/reel"
        const val FACEBOOK_DOMAIN = "facebook.com"
        const val FACEBOOK_WATCH = "fb.watch"
        const val FACEBOOK_WATCH_INIT_URL = "https://www.facebook.com/watch/?v="

        fun facebookSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Facebook"
        }

        //Instagram all uri
        const val INSTA_DOMAIN = "instagram.com"

        fun instaSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Instagram"
        }
        //Twitter all uri
        const val TWITTER_DOMAIN = "twitter.com"

        fun twitterSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Twitter"
        }

        fun shareChatSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "ShareChat"
        }

        /**
         * Unlike the Facebook, Instagram and Twitter entries, these four hold a bare name with no
         * top-level domain.
         */
        const val SHARE_CHAT_DOMAIN = "sharechat"
        const val CHIN_DOMAIN = "chingari"
        const val JOSH_DOMAIN = "josh"
        const val ROPOSO_DOMAIN = "roposo"

        const val WHATSAPP = "whatsapp"
        const val BUSINESS = "business"
        //For android eleven
        const val WHATSAPP_ELEVEN_PERMISSION_URI = "permission_uri"
        const val BUSINESS_WHATSAPP_ELEVEN_PERMISSION_URI = "permission_uri_business"
        const val ANDROID_ELEVEN = "android_r"
        const val ANDROID_VERSION = "android_version"
        const val APP_TYPE = "app_type"

        /**
         * Reads from the hidden .Statuses folder under the WhatsApp media directory, not from the
         * shared download folder; businessRecentPath mirrors it under a WhatsApp Business
         * directory.
         */
        fun whatsAppRecentPath(): String{
            return Environment.getExternalStorageDirectory().path + "/WhatsApp/Media/.Statuses"
        }

        fun whatsAppSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "WhatsApp Status"
        }

        fun businessRecentPath(): String{
            return Environment.getExternalStorageDirectory().path + "/WhatsApp Business/Media/.Statuses"
        }

        fun businessSavedPath(): String {
            return Environment.getExternalStorageDirectory().path +
                    "/Download/Vid Media/" + "Business Status"
        }

        const val RECENT_STATUS = "recent_status"
        const val SAVED_STATUS = "saved_status"

        //For Bundles

        const val ARGS_URL = "url"
    }
}

package com.braverex.vidmedia.model.story

/**
 * One account in the story tray and how many story items it has.
 */
class TrayModel {
    var media_count: Int = 0
    /**
     * A tray entry without user leaves this unset; reading it then throws.
     */
    lateinit var user: UserModel
}

class UserModel {
    var pk: Long = 0
    var username: String? = null
    var full_name: String? = null
    var profile_pic_url: String? = null
}

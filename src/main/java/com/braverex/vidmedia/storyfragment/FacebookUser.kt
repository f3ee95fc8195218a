package com.braverex.vidmedia.storyfragment

import androidx.fragment.app.Fragment

/**
 * The Facebook Story tab. FacebookActivity only constructs it for its three-tab adapter.
 */
class FacebookUser : Fragment()

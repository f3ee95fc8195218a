/*
 * One callback reporting which tray entry was tapped and at which position.
 */
package com.braverex.vidmedia.interfaces

import com.braverex.vidmedia.model.story.TrayModel

interface InstaUserInterface {
    fun onUserClick(pos: Int, trayModel: TrayModel)
}

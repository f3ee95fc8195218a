/*
 * One callback reporting a tapped user node and its list position.
 */
package com.braverex.vidmedia.interfaces

import com.braverex.vidmedia.model.FBStoryModel.NodeModel

interface FbUserInterface {
    fun onFbUserClick(position: Int, nodeModel: NodeModel)
}

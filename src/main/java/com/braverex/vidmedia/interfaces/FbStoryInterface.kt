/*
 * Callbacks for tapping a story node, or its save action, with its list position.
 */
package com.braverex.vidmedia.interfaces

import com.braverex.vidmedia.model.FBStoryModel.NodeModel

interface FbStoryInterface {
    fun onFbStoryClick(position: Int, nodeModel: NodeModel)
    fun onFbStorySaveClick(position: Int, nodeModel: NodeModel)
}

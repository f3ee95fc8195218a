/*
 * Gson fills these classes from a story bucket's JSON by field name or @SerializedName. A lateinit
 * field absent from the JSON stays unset and throws when read.
 */
package com.braverex.vidmedia.model.FBStoryModel

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * One Facebook story bucket, as its JSON "node" holds it.
 */
class NodeModel {
    @SerializedName("node")
    lateinit var nodeDataModel: NodeDataModel
}

class NodeDataModel {
    @SerializedName("attachments")
    lateinit var attachmentsList: ArrayList<AttachmentModel>
    lateinit var story_bucket_owner: JsonObject
    lateinit var owner: JsonObject
}

class AttachmentModel {
    @SerializedName("media")
    lateinit var mediaDataModel: MediaDataModel
}

class MediaDataModel {
    lateinit var __typename: String
    lateinit var previewImage: JsonObject
}

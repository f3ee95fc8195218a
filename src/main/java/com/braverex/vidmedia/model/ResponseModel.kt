package com.braverex.vidmedia.model

import com.google.gson.annotations.SerializedName

/**
 * A post's "?__a=1" JSON, reduced to the children of a multi-item (sidecar) post.
 */
class ResponseModel {
    /**
     * Only multi-item posts carry edge_sidecar_to_children. For any other reply, reading these
     * lateinit fields throws.
     */
    lateinit var graphql: GraphqlModel

    class GraphqlModel {
        lateinit var shortcode_media: ShortcodeMediaModel
    }

    class ShortcodeMediaModel {
        lateinit var edge_sidecar_to_children: SidecarModel
    }

    class SidecarModel {
        lateinit var edges: ArrayList<EdgeModel>
    }

    class EdgeModel {
        lateinit var node: NodeModel
    }

    /** One item of the post: a video with [video_url], or an image in several sizes. */
    class NodeModel {
        /**
         * Maps JSON is_video onto this field; false when absent.
         */
        @SerializedName("is_video")
        var isIs_video: Boolean = false
        var video_url: String? = null
        var display_resources: List<DisplayResourceModel>? = null
    }

    class DisplayResourceModel {
        var src: String? = null
    }
}

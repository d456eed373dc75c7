/*
 * Models a three-level response: motion_list holds named groups, each with an icon, and each group
 * holds its emotions with cover, pic, png and webp strings.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class EmotionList(@SerializedName("motion_list") val motionList:ArrayList<EmotionData>):BaseResponseEntity(){

    data class EmotionData(@SerializedName("name") val name : String,
                             @SerializedName("icon") val icon : String,
                             @SerializedName("list") val list : ArrayList<Emotion>){

        /**
         * png and webp are var, so they can be reassigned after parsing, unlike the other fields.
         */
        data class Emotion(@SerializedName("id") val id : String,
                             @SerializedName("name") val name : String,
                             @SerializedName("cover") val cover : String,
                             @SerializedName("pic") val pic : String,
                             @SerializedName("png") var png : String,
                             @SerializedName("webp") var webp : String)
    }
}

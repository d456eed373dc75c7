/*
 * Parses the follow_list users and follow_count, which is read from its own JSON field instead of
 * counted from the list.
 */
package com.solrorel.vshow.model

import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.BaseResponseEntity
import java.util.ArrayList

data class FollowList(@SerializedName("follow_list") val follow_list:ArrayList<User>,
                      @SerializedName("follow_count")val follow_count:Int):BaseResponseEntity()

/*
 * A WeChat payment response: an error code and an optional error text.
 */
package com.zenlelix.mobile.data.payment

data class WechatPayResponse(
    val errCode: Int,
    val errStr: String? = null,
)

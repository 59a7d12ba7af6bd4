package com.velrotor.reader.base.model

import java.io.Serializable

object ProvisionalKt {
    /**
     * A provisional purchase that the login screen receives and sends along with the sign-in.
     */
    data class ProvisionalItem(val id: String) : Serializable
}

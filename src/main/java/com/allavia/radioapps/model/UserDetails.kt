/*
 * Holds a user's device id, number, name and nickname; isDefined is true only when both name and
 * number are non-empty. The setters ignore null and keep the previous value. Each new instance
 * gets a random UUID as its device id.
 */
package com.allavia.radioapps.model

import java.util.UUID

class UserDetails {
    var deviceId: String = UUID.randomUUID().toString()
        internal set
    internal var userNumber: String = ""
    internal var userName: String = ""
    internal var userNickname: String = ""

    val isDefined: Boolean
        get() = userName.isNotEmpty() && userNumber.isNotEmpty()

    fun getUserName(): String {
        return userName
    }

    fun setUserName(userName: String?) {
        if (userName == null) {
            return
        }

        this.userName = userName
    }

    fun getUserNickname(): String {
        return userNickname
    }

    fun setUserNickname(userNickname: String?) {
        if (userNickname == null) {
            return
        }

        this.userNickname = userNickname
    }

    fun getUserNumber(): String {
        return userNumber
    }

    fun setUserNumber(userNumber: String?) {
        if (userNumber == null) {
            return
        }

        this.userNumber = userNumber
    }
}

package de.qualelin.docsrv.services

const val MINIMUM_PASSWORD_LENGTH = 12

fun isAcceptablePassword(password: String): Boolean {
    return password.length >= MINIMUM_PASSWORD_LENGTH
}

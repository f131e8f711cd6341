package com.pelvirix.pelvirix.utilities

import java.util.regex.Pattern

/// A collection of helper functions for checking if data is valid
object ValidationUtilities {

    /// A simple function to check if a string is a valid email before sending it to the backend.
    fun validateEmail(email: String, completionHandler: (valid: Boolean, exists: Boolean) -> Unit) {
        // The whole string must match, ending in a dot and at least two letters.
        val regex = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        val match = regex.matches(email)

        val currentUser = WebUtilities.getCurrentUser()
        if (currentUser != null) {

            val currentEmail: String? = currentUser.getString("email")?.lowercase()
            // The signed-in user's own address, compared case-insensitively, counts as valid and
            // not taken, and skips the network lookup.
            if (currentEmail == email.lowercase()) {
                completionHandler(true, false)
                return
            }

        }

        if (email == "") {
            completionHandler(false, false)
        } else if (match == false) {
            completionHandler(false, false)
        } else {
            WebUtilities.checkEmailExists(email) { exists, e ->
                if (e == null) {
                    completionHandler(match, exists)
                } else {
                    // A failed lookup reports the address as already existing, so callers treat it
                    // as unavailable.
                    completionHandler(match, true)
                }
            }
        }
    }

    /// A simple function to check if a password is strong enough
    fun validatePassword(pass: String): Boolean {
        // Requires at least one digit, one lowercase and one uppercase letter, and 8 or more characters
        val matches = """^(?=.*\d)(?=.*[a-z])(?=.*[A-Z]).{8,}$""".toRegex().matches(pass)

        if (pass.length < 8) {
            return false
        } else if (matches == false) {
            return false
        }
        return true
    }

    /// Rejects blank text and text containing any of the listed special characters
    fun validateText(text: String): Boolean {
        // The quoted characters stay literal inside the character class, including the square
        // brackets.
        val pattern = Pattern.compile("[" + Pattern.quote("[]/&<>;':{}()=|") + "]", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(text)
        return if (text == "" || text.trim() == "") {
            false
        } else !matcher.find()
    }


}

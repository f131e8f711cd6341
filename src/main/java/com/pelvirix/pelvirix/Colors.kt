/*
 * Resolves theme-aware color ints and tints drawables. isDarkMode decides the appearance: a stored
 * app setting read through AppDelegate wins, and otherwise the device's night-mode bits decide.
 * getColorWithName uses that result to turn a semantic name into a color resource value.
 * setColorFilter tints a Drawable with the local Mode enum, which is converted to a BlendMode on
 * Android Q and later or to a PorterDuff.Mode on older versions. The extension forms only forward
 * to the plain functions.
 */
package com.pelvirix.pelvirix

import android.content.Context
import android.content.res.Configuration
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat

/**
 * Returns true for a dark appearance. The string from darkModeSetting is matched exactly against
 * "light" and "dark", so any other value, including null or a different case, falls through to the
 * device configuration.
 */
fun isDarkMode(context: Context): Boolean {
    val mode = AppDelegate.instance.darkModeSetting()
    if (mode == "light") {return false}
    if (mode == "dark") {return true}
    // Masks uiMode down to its night bits. The safe calls make nightMode null if resources or
    // configuration is missing, and that case reaches the else branch below.
    val nightMode = context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
    // UI_MODE_NIGHT_UNDEFINED, any other value and null all count as light, so dark is only chosen
    // when the system explicitly reports night mode.
    when (nightMode) {
        Configuration.UI_MODE_NIGHT_YES -> return true
        Configuration.UI_MODE_NIGHT_NO -> return false
        else -> return false
    }
}

/**
 * The JvmName is needed because this extension compiles to a static isDarkMode(Context) in the
 * same file class as the plain function, which would otherwise be a duplicate JVM signature.
 */
@JvmName("isDarkModeExtension") fun Context.isDarkMode(): Boolean = isDarkMode(this)

/**
 * isDarkMode is checked once per call, so a change in the setting shows up on the next lookup.
 * Names must match exactly and are case-sensitive. An unknown name, such as "primaryText",
 * silently returns white instead of failing.
 */
fun getColorWithName(context: Context, name: String): Int {
    val dark = isDarkMode(context)
    // For names with two branches, dark selects the first resource and light the second. For
    // example, "PrimaryText" gives white on dark and darkGrey on light, which contrasts with
    // "PrimaryBackground" giving black or white.
    when (name) {
        "ScanBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.black, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.lightBlue, null)
        }
        "TableBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.black, null)
            else -> ResourcesCompat.getColor(context.getResources(), R.color.tableGrey, null)
        }
        "PrimaryButtonBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "Yellow" -> return ResourcesCompat.getColor(context.getResources(), R.color.yellow, null)
        "LightBlue" -> return ResourcesCompat.getColor(context.getResources(), R.color.lightBlue, null)
        "PrimaryButtonDecoration" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
        }
        "FieldPlaceholder" -> return ResourcesCompat.getColor(context.getResources(), R.color.lightGrey, null)
        "FieldBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "PrimaryButton" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.labelGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "SecondaryText" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.labelGrey, null)
            else -> ResourcesCompat.getColor(context.getResources(), R.color.labelGrey, null)
        }
        "Red" -> return ResourcesCompat.getColor(context.getResources(), R.color.red, null)
        "PrimaryBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.black, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "Black" -> return ResourcesCompat.getColor(context.getResources(), R.color.black, null)
        "Green" -> return ResourcesCompat.getColor(context.getResources(), R.color.green, null)
        "White" -> return ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        "InstructionText" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.lightGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
        }
        "SecondaryButton" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.labelGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
        }
        "PrimaryDecoration" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "PrimaryText" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
        }
        "TertiaryButton" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.mediumGrey, null)
        }
        "SecondaryFieldBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.fieldGrey, null)
        }
        "LightRed" -> return ResourcesCompat.getColor(context.getResources(), R.color.lightRed, null)
        "FieldControl" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.controlGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.fieldGrey, null)
        }
        "AuthInstructionText" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.labelGrey, null)
            else -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "TabBarBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.white, null)
        }
        "FieldControlDecoration" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.labelGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.lightGrey, null)
        }
        "TabBarIcon" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.lightGrey, null)
            false -> ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
        }
        "DarkGrey" -> return ResourcesCompat.getColor(context.getResources(), R.color.darkGrey, null)
        "BrandPrimary" -> return ResourcesCompat.getColor(context.getResources(), R.color.brandPrimary, null)
        "AuthBackground" -> return when (dark) {
            true -> ResourcesCompat.getColor(context.getResources(), R.color.black, null)
            // The auth screens use the brand color as their light background and switch to black
            // in dark mode, while "AuthInstructionText" switches from white to labelGrey.
            false -> ResourcesCompat.getColor(context.getResources(), R.color.brandPrimary, null)
        }
        else ->  return ResourcesCompat.getColor(context.getResources(), R.color.white, null)
    }
}

/**
 * This has the same JvmName requirement as isDarkMode, because the extension would otherwise
 * compile to the same static signature as getColorWithName(Context, String).
 */
@JvmName("getColorWithNameExtension") fun Context.getColorWithName(name: String): Int = getColorWithName(this, name)

/**
 * The blend modes setColorFilter can tint with, named as in PorterDuff.Mode.
 */
enum class Mode { CLEAR, SRC, DST, SRC_OVER, DST_OVER, SRC_IN, DST_IN, SRC_OUT, DST_OUT, SRC_ATOP, DST_ATOP, XOR, DARKEN, LIGHTEN, MULTIPLY, SCREEN, ADD, OVERLAY }

/**
 * android.graphics.BlendMode exists only from API 29, so callers must check SDK_INT before calling
 * this, as setColorFilter does.
 */
@RequiresApi(Build.VERSION_CODES.Q)
private fun getBlendMode(blend: Mode): android.graphics.BlendMode {
    when (blend) {
        Mode.CLEAR -> return android.graphics.BlendMode.CLEAR
        Mode.SRC -> return android.graphics.BlendMode.SRC
        Mode.DST -> return android.graphics.BlendMode.DST
        Mode.SRC_OVER -> return android.graphics.BlendMode.SRC_OVER
        Mode.DST_OVER -> return android.graphics.BlendMode.DST_OVER
        Mode.SRC_IN -> return android.graphics.BlendMode.SRC_IN
        Mode.DST_IN -> return android.graphics.BlendMode.DST_IN
        Mode.SRC_OUT -> return android.graphics.BlendMode.SRC_OUT
        Mode.DST_OUT -> return android.graphics.BlendMode.DST_OUT
        Mode.SRC_ATOP ->  return android.graphics.BlendMode.SRC_ATOP
        Mode.DST_ATOP ->  return android.graphics.BlendMode.DST_ATOP
        Mode.XOR ->  return android.graphics.BlendMode.XOR
        Mode.DARKEN ->  return android.graphics.BlendMode.DARKEN
        Mode.LIGHTEN ->  return android.graphics.BlendMode.LIGHTEN
        Mode.MULTIPLY ->  return android.graphics.BlendMode.MULTIPLY
        Mode.SCREEN ->  return android.graphics.BlendMode.SCREEN
        // BlendMode has no ADD constant, so the additive mode maps to PLUS. Every other entry
        // keeps its name.
        Mode.ADD ->  return android.graphics.BlendMode.PLUS
        Mode.OVERLAY ->  return android.graphics.BlendMode.OVERLAY
    }
}

/**
 * This is used on pre-Q devices, where PorterDuff.Mode has a same-named constant for every Mode
 * entry. Because each branch returns, a new Mode entry needs a branch here and in getBlendMode, or
 * the function has no return path and will not compile.
 */
private fun getPorterDuffMode(blend: Mode): android.graphics.PorterDuff.Mode {
    when (blend) {
        Mode.CLEAR -> return android.graphics.PorterDuff.Mode.CLEAR
        Mode.SRC -> return android.graphics.PorterDuff.Mode.SRC
        Mode.DST -> return android.graphics.PorterDuff.Mode.DST
        Mode.SRC_OVER -> return android.graphics.PorterDuff.Mode.SRC_OVER
        Mode.DST_OVER -> return android.graphics.PorterDuff.Mode.DST_OVER
        Mode.SRC_IN -> return android.graphics.PorterDuff.Mode.SRC_IN
        Mode.DST_IN -> return android.graphics.PorterDuff.Mode.DST_IN
        Mode.SRC_OUT -> return android.graphics.PorterDuff.Mode.SRC_OUT
        Mode.DST_OUT -> return android.graphics.PorterDuff.Mode.DST_OUT
        Mode.SRC_ATOP ->  return android.graphics.PorterDuff.Mode.SRC_ATOP
        Mode.DST_ATOP ->  return android.graphics.PorterDuff.Mode.DST_ATOP
        Mode.XOR ->  return android.graphics.PorterDuff.Mode.XOR
        Mode.DARKEN ->  return android.graphics.PorterDuff.Mode.DARKEN
        Mode.LIGHTEN ->  return android.graphics.PorterDuff.Mode.LIGHTEN
        Mode.MULTIPLY ->  return android.graphics.PorterDuff.Mode.MULTIPLY
        Mode.SCREEN ->  return android.graphics.PorterDuff.Mode.SCREEN
        Mode.ADD ->  return android.graphics.PorterDuff.Mode.ADD
        Mode.OVERLAY ->  return android.graphics.PorterDuff.Mode.OVERLAY
    }
}

/**
 * A null mode means SRC_ATOP, which paints the color only over the drawable's existing pixels and
 * keeps its transparent areas. A null drawable makes the call a no-op on both paths.
 */
fun setColorFilter(background: Drawable?, color: Int, mode: Mode? = null) {
    val m = mode ?: Mode.SRC_ATOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // This assigns a new filter and replaces any filter already on the drawable, so repeated
        // calls do not stack tints.
        background?.colorFilter = BlendModeColorFilter(color, getBlendMode(m))
    } else {
        // This (color, PorterDuff.Mode) overload is deprecated from API 29, so it is only reached
        // on older versions.
        background?.setColorFilter(color, getPorterDuffMode(m))
    }
}

/**
 * Unlike the plain function, mode has no default here, so callers pass null to get SRC_ATOP. The
 * JvmName avoids a clash with the static setColorFilter(Drawable, int, Mode) signature.
 */
@JvmName("setColorFilterExtension") fun Drawable?.setColorFilter(color: Int, mode: Mode?) = setColorFilter(this, color, mode)

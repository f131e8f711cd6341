package com.pelvirix.pelvirix.main

import android.graphics.ImageFormat
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** A camera like most devices': it lists JPEG alone for still pictures and refuses parameters that ask for NV21 ones. */
@Implements(Camera::class)
class ShadowJpegOnlyCamera : ShadowCamera() {
    @Implementation
    override fun getParameters(): Camera.Parameters = super.getParameters().apply { set("picture-format-values", "jpeg") }

    @Implementation
    override fun setParameters(parameters: Camera.Parameters) {
        check(parameters.pictureFormat != ImageFormat.NV21) { "setParameters failed" }
        super.setParameters(parameters)
    }
}

package com.quatetra.app.media

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A JPEG file part of a multipart upload, under the form field [partName]. */
fun jpegImagePart(partName: String, bytes: ByteArray, fileName: String = "$partName.jpg"): MultipartBody.Part =
    MultipartBody.Part.createFormData(partName, fileName, bytes.toRequestBody("image/jpeg".toMediaType()))

/** A plain text field of a multipart upload. */
fun textPart(value: String): RequestBody = value.toRequestBody(MultipartBody.FORM)

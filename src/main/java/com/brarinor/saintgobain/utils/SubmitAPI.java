/*
 * Retrofit interface for one multipart POST to syncFiles. It uploads a file part and sends the
 * image name and bucket name as query parameters.
 */
package com.brarinor.saintgobain.utils;

import com.brarinor.apimodule.responsemodel.GenericResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface SubmitAPI {

    @Multipart
    @POST("syncFiles")
    Call<GenericResponse> submitData(
            @Part MultipartBody.Part file,
            @Query("imageName") String imageName,
            @Query("bucketName") String bucketName);


}

/*
 * Retrofit callback that does nothing on response or failure, so a call can be enqueued and its
 * outcome discarded.
 */
package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmptyCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {}

    @Override
    public void onFailure(Call<T> call, Throwable t) {}
}

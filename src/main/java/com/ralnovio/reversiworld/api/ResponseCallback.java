package com.ralnovio.reversiworld.api;

public interface ResponseCallback {
    public void onResponse(ServerError serverError);
    public void onError(String errorMessage);
}

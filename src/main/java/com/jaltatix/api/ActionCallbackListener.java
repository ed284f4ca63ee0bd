/*
 * In AppAction each request ends in one call: onSuccess with its typed result, or onFailure with
 * an error text.
 */
package com.jaltatix.api;

public interface ActionCallbackListener<T> {
    void onSuccess(T data);

    void onFailure(String errorEvent);
}

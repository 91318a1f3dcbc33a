/*
 * Carries one error message, either a status plus its text or a parse failure.
 */
package cn.m15.demo.wpalbum.api.base;

public class ApiError {

    public final String mMessage;

    public ApiError(String message) {
        mMessage = message;
    }
}

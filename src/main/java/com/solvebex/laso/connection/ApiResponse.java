/*
 * Plain holder pairing an integer code with an untyped data payload.
 */
package com.solvebex.laso.connection;

public class ApiResponse {
    public int code;
    public Object data;
}

/*
 * Stand-in for DataDroid 1.x (not served by any registry): a small replacement written from this
 * app's callers. Thrown when the feed server answers with a status other than 2xx.
 */
package com.foxykeep.datadroid.exception;

public class RestClientException extends Exception {

    public RestClientException(String message) {
        super(message);
    }
}

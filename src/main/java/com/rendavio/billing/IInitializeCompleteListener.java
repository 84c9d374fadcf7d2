/*
 * Receives billing setup results: a success flag, plus product JSON or error text.
 */
package com.rendavio.billing;

public interface IInitializeCompleteListener {
    void initComplete(boolean success, String message);
}

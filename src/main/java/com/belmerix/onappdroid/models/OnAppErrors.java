package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

/**
 * Body of a refused request, such as a 422: the messages sit under the "errors" key.
 */
public class OnAppErrors implements Serializable {
    /**
     * Null when the body has no "errors" key.
     */
    private List<String> errors;

    public List<String> getErrors() {
        return errors;
    }
}

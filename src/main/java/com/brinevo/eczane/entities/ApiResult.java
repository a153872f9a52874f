/*
 * Serializable base response holding a success flag and an error message.
 */
package com.brinevo.eczane.entities;

import java.io.Serializable;

public class ApiResult implements Serializable {
    public String ErrorMessage;
    public boolean Success;
}

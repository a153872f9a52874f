/*
 * Enum naming four Roboto font variants.
 */
package com.brinevo.eczane.entities;

public enum FontEnum {
    ROBOTO_REGULAR,
    ROBOTO_MEDIUM,
    ROBOTO_LIGHT,
    ROBOTO_BOLD
}

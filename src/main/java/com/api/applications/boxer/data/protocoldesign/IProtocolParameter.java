/*
 * Re-declares Object's equals and hashCode for the protocol parameter classes.
 */
package com.api.applications.boxer.data.protocoldesign;

public interface IProtocolParameter {

    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);
}

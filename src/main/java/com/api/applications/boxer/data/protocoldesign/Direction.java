/*
 * Protocol direction setting whose state and behaviour come entirely from AcqModeDirection; both
 * constructors just pass their arguments on.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 *
 * Direction setting of a protocol
 *
 */
public class Direction extends AcqModeDirection {

    public Direction(AcquisitionProtocol protocol) {
        super(protocol);
    }

    public Direction(Direction direction, AcquisitionProtocol protocol) {
        super(direction, protocol);
    }


}

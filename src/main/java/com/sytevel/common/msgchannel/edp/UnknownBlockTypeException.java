package com.sytevel.common.msgchannel.edp;

/**
 * A datagram header names a block type or protocol that ERSDatagramProtocolv1 does not know.
 */
public class UnknownBlockTypeException extends Exception {

    /**
     * A fixed serial version lets serialized instances read back after the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    public UnknownBlockTypeException(String message) {
        super(message);
    }
}

// Stand-in for the MSA OAID SDK: what the SDK answers about this device.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}

// Stand-in for the network-change listener of the device SDK com.geemee.devices (not served):
// a(mobile, wifi, none, unknown, type) gives the type constants of NetworkChange, then the current type.
package com.geemee.devices;

public interface b_2 {
    void a(int mobile, int wifi, int none, int unknown, int netType);
}

// A small stand-in for TUTK's P2P tunnel session info holder, written for this project from its
// callers. The stand-in agent never reports session info, so the holder carries nothing.
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
}

package com.belbelio.pm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;

public class IpRange {

  private static final String PREFIX = IpRange.class.getSimpleName();

  private static final String SEPARATOR = "_";

  private final InetAddress _address;
  private final int _maskBits;

  public static boolean hasRangePrefix(String pmIpRange) {
    return pmIpRange.startsWith(PREFIX + SEPARATOR);
  }

  public static IpRange fromString(String pmIpRange) {
    if (hasRangePrefix(pmIpRange)) {
      // "IpRange_10_1_2_0_8" splits into six tokens with the prefix in t[0]; an extra or missing
      // underscore changes the count and falls through to the exception.
      String[] t = pmIpRange.split(SEPARATOR);
      if (t.length == 6) {
        return new IpRange(asInetAddress(t[1] + "." + t[2] + "." + t[3] + "." + t[4]),
            asMask(t[5]));
      }
    }
    throw new IllegalArgumentException("ip range must have format 'IpRange_a_b_c_d_m'");
  }

  private IpRange(InetAddress address, int maskBits) {
    _address = address;
    _maskBits = maskBits;
  }

  public InetAddress getAddress() {
    return _address;
  }

  public int getMaskBits() {
    return _maskBits;
  }

  public boolean contains(InetAddress address) {
    assertValidIpv4(address);
    BitSet range = asBitSet(_address);
    BitSet ip = asBitSet(address);
    BitSet mask = getMask();
    range.and(mask);
    ip.and(mask);
    return range.equals(ip);
  }

  private BitSet getMask() {
    BitSet mask = new BitSet(32);
    // Setting bits 0 to m-1 and flipping all 32 leaves bits m to 31, so m = 0 compares every bit
    // and m = 32 compares none.
    mask.set(0, _maskBits);
    mask.flip(0, 32);
    return mask;
  }

  private static BitSet asBitSet(InetAddress address) {
    assertValidIpv4(address);
    BitSet result = new BitSet(32);
    byte[] bytes = address.getAddress();
    assert bytes.length == 4;
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 8; j++) {
        // Octet i fills bits 24-8i to 31-8i, so the first octet lands in the top bits; j stays
        // below 8, so sign extension of negative bytes never reaches the tested bit.
        result.set(32 - (i + 1) * 8 + j, (bytes[i] >> j & 0x01) == 1);
      }
    }
    return result;
  }

  private static void assertValidIpv4(InetAddress address) {
    if (address.getAddress().length != 4) {
      throw new IllegalArgumentException("invalid IPv4 address: " + address.getHostAddress());
    }
  }

  private static int asMask(String mask) {
    try {
      int result = Integer.parseInt(mask);
      if (result < 0 || result > 32) {
        throw new IllegalArgumentException("mask must be integer between 0 and 32: " + mask);
      }
      return result;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("mask must be integer: " + mask);
    }
  }

  private static InetAddress asInetAddress(String ip) {
    try {
      return InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("invalid IPv4 address: " + ip);
    }
  }
}
